/*
 * Returns a per-install identifier that is computed at most once per process and otherwise served
 * from memory. The first call loads the stored id, or creates a salt, derives the id and saves
 * both to private preferences. Later installs of the same app get a new salt.
 */
package com.altetix.translator.settings

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * Stable install-scoped device id: the first 32 hex chars of SHA-256 over an
 * app-generated salt combined with [Settings.Secure.ANDROID_ID], persisted in prefs.
 */
object DeviceIdentity {
    private const val PREFS = "fanyi_device"
    private const val KEY_ID = "device_id"
    private const val KEY_SALT = "device_salt"

    /**
     * Empty means not loaded yet. It is checked once outside the lock and again inside, so
     * concurrent first calls compute the id only once.
     */
    @Volatile
    private var cached: String = ""

    fun stableId(context: Context): String {
        if (cached.isNotEmpty()) return cached
        synchronized(this) {
            if (cached.isNotEmpty()) return cached
            val appCtx = context.applicationContext
            val p = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            var id = p.getString(KEY_ID, "") ?: ""
            if (id.isEmpty()) {
                var salt = p.getString(KEY_SALT, "") ?: ""
                if (salt.isEmpty()) {
                    salt = UUID.randomUUID().toString().replace("-", "")
                    // Saved with apply, which writes asynchronously. A salt is read back only when
                    // no id was ever stored.
                    p.edit().putString(KEY_SALT, salt).apply()
                }
                val androidId = runCatching {
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                }.getOrNull().orEmpty()
                // When ANDROID_ID is missing or blank, the seed is a fresh random UUID and the
                // salt goes unused, but the result is still persisted.
                val seed = if (androidId.isBlank()) {
                    UUID.randomUUID().toString()
                } else {
                    "$salt:$androidId"
                }
                // SHA-256 yields 64 hex characters; this keeps the first 32, which come from the
                // first 16 bytes.
                id = sha256(seed).take(32)
                p.edit().putString(KEY_ID, id).apply()
            }
            cached = id
            return id
        }
    }

    private fun sha256(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        // A negative Byte prints as its unsigned value, for example -1 as ff, so each byte always
        // adds exactly two characters.
        for (b in bytes) sb.append(String.format("%02x", b))
        return sb.toString()
    }
}
