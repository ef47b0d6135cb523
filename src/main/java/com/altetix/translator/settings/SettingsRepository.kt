package com.altetix.translator.settings

import android.content.Context
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's settings, stored as JSON in SharedPreferences; one repository per process.
 * serverBaseUrl and token never come from what is stored or saved: the address is the app's
 * configuration ([AppConfig]) and the token is the signed-in user's ([TokenStore]) or else the
 * configured one.
 */
class SettingsRepository private constructor(private val appContext: Context) {
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArrayList<(Settings) -> Unit>()
    @Volatile private var cached: Settings = load()

    private fun load(): Settings {
        val stored = prefs.getString(KEY_SETTINGS, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        return withSources(Settings.fromJson(stored))
    }

    private fun withSources(s: Settings): Settings {
        val config = AppConfig.load(appContext)
        return s.copy(
            serverBaseUrl = config.serverBaseUrl,
            token = TokenStore.getUserToken(appContext).ifBlank { config.token },
        )
    }

    fun current(): Settings = cached

    /** A fresh object on every call; callers mask and copy it. */
    fun currentJson(): JSONObject = cached.toJsonObject()

    fun save(json: JSONObject): Settings {
        val saved = synchronized(this) {
            val merged = withSources(current().merge(json))
            val stored = merged.toJsonObject().apply { remove("serverBaseUrl"); remove("token") }
            prefs.edit().putString(KEY_SETTINGS, stored.toString()).commit()
            cached = merged
            merged
        }
        listeners.forEach { it(saved) }
        return saved
    }

    /** Re-reads stored settings, configuration and the user token (after sign-in and sign-out). */
    fun reload() {
        synchronized(this) { cached = load() }
    }

    fun registerListener(listener: (Settings) -> Unit) {
        listeners.add(listener)
    }

    companion object {
        private const val PREFS = "fanyi_settings"
        private const val KEY_SETTINGS = "settings"
        private const val MASK = "********"

        @Volatile private var instance: SettingsRepository? = null

        /** One per process; rebuilt when the application context changes (a new Application under tests). */
        fun get(context: Context): SettingsRepository {
            val app = context.applicationContext
            instance?.takeIf { it.appContext === app }?.let { return it }
            return synchronized(this) {
                instance?.takeIf { it.appContext === app } ?: SettingsRepository(app).also { instance = it }
            }
        }

        /** Replaces the token in place with a mask (blank stays blank) and tells whether one is set. */
        fun maskToken(json: JSONObject): JSONObject {
            val token = json.optString("token", "")
            json.put("hasToken", token.isNotBlank())
            json.put("token", if (token.isBlank()) "" else MASK)
            return json
        }

        fun isMaskedToken(token: String): Boolean = token.trim() == MASK
    }
}
