/*
 * Settings is an immutable record of the translator's preferences that round-trips through
 * org.json. toJsonObject and toJson write every field under its property name, and fromJson
 * rebuilds an instance by merging a JSONObject onto the defaults. merge overlays only the keys
 * present in the JSON on the current values. On the way in it normalizes the enum-like strings,
 * trims the server URL, clamps the font size and forces mode to cloud, so reading back a saved
 * object can give slightly different values than were written.
 */
package com.altetix.translator.settings

import org.json.JSONObject

data class Settings(
    val mode: String = MODE_CLOUD,
    val sourceLang: String = "ru",
    val targetLang: String = "zh",
    val translationMode: String = MODE_ONE_WAY,
    val audioSource: String = "mic",        // mic / system
    val captureMode: String = "normal",     // normal / far / noisy / meeting
    val serverBaseUrl: String = "",
    val token: String = "",
    val autoSpeak: Boolean = false,
    val autoSave: Boolean = true,
    val subtitleFontSize: Int = 17,
    val keepScreenOn: Boolean = true,       // 保持屏幕常亮
    val theme: String = "system",
    val pictureInPicture: Boolean = false,  // 画中画
    val saveAudio: Boolean = true,          // 保存原始录音
    val chatMine: String = "zh",            // 聊天模式：我的语言
    val chatTheirs: String = "ru",          // 聊天模式：TA 的语言
    val systemAudioNoticeSeen: Boolean = false,
) {
    /**
     * Keys match the names merge reads, so the output of toJson fed to fromJson restores the same
     * values, apart from merge's normalizing.
     */
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("mode", mode); put("sourceLang", sourceLang); put("targetLang", targetLang)
        put("translationMode", translationMode)
        put("audioSource", audioSource); put("captureMode", captureMode)
        put("serverBaseUrl", serverBaseUrl); put("token", token)
        put("autoSpeak", autoSpeak); put("autoSave", autoSave)
        put("subtitleFontSize", subtitleFontSize); put("keepScreenOn", keepScreenOn); put("theme", theme)
        put("pictureInPicture", pictureInPicture); put("saveAudio", saveAudio)
        put("chatMine", chatMine); put("chatTheirs", chatTheirs)
        put("systemAudioNoticeSeen", systemAudioNoticeSeen)
    }

    fun toJson(): String = toJsonObject().toString()

    companion object {
        const val MODE_CLOUD = "cloud"
        const val MODE_ONE_WAY = "one_way"
        const val MODE_TWO_WAY = "two_way"

        // Trims and lowercases before comparing, so " TWO_WAY " becomes two_way, while null or any
        // other text becomes one_way.
        fun normalizeTranslationMode(raw: String?): String =
            if (raw?.trim()?.lowercase() == MODE_TWO_WAY) MODE_TWO_WAY else MODE_ONE_WAY

        val SUPPORTED_LANGS = setOf("ru", "zh", "en", "it", "de", "ja", "ko", "fr", "es", "uk")

        // Missing keys keep the constructor defaults, and a null object yields plain defaults.
        fun fromJson(json: JSONObject?): Settings = Settings().merge(json)
    }

    /**
     * Returns a new instance; a null object returns this unchanged, and a non-null one resets mode
     * to cloud whatever it held.
     */
    fun merge(json: JSONObject?): Settings {
        if (json == null) return this
        return Settings(
            mode = MODE_CLOUD,
            sourceLang = json.mergeString("sourceLang", sourceLang),
            targetLang = json.mergeString("targetLang", targetLang),
            translationMode = if (json.has("translationMode"))
                normalizeTranslationMode(json.optString("translationMode", translationMode))
            else translationMode,
            // 音频来源只有 mic / system；其他值一律当作 mic
            audioSource = if (json.has("audioSource"))
                json.optString("audioSource", audioSource).let { if (it == "system") "system" else "mic" }
            else audioSource,
            // 降噪等级：normal / far / noisy / meeting；其他值当作 normal
            captureMode = if (json.has("captureMode"))
                json.optString("captureMode", captureMode)
                    .let { when (it) { "far", "noisy", "meeting" -> it; else -> "normal" } }
            else captureMode,
            serverBaseUrl = if (json.has("serverBaseUrl"))
                json.optString("serverBaseUrl", serverBaseUrl).trim()
            else serverBaseUrl,
            token = json.mergeString("token", token),
            autoSpeak = json.mergeBoolean("autoSpeak", autoSpeak),
            autoSave = json.mergeBoolean("autoSave", autoSave),
            subtitleFontSize = json.mergeInt("subtitleFontSize", subtitleFontSize),
            keepScreenOn = json.mergeBoolean("keepScreenOn", keepScreenOn),
            theme = if (json.has("theme")) AppTheme.normalize(json.optString("theme", theme)) else theme,
            pictureInPicture = json.mergeBoolean("pictureInPicture", pictureInPicture),
            saveAudio = json.mergeBoolean("saveAudio", saveAudio),
            chatMine = json.mergeString("chatMine", chatMine),
            chatTheirs = json.mergeString("chatTheirs", chatTheirs),
            systemAudioNoticeSeen = json.mergeBoolean("systemAudioNoticeSeen", systemAudioNoticeSeen),
        )
    }

    /**
     * A missing or blank value keeps the current one, so a key saved as whitespace cannot
     * overwrite an existing string.
     */
    private fun JSONObject.mergeString(key: String, default: String): String =
        optString(key, default).ifBlank { default }

    /**
     * Only reads the key when it exists; optBoolean falls back to the current value when the
     * stored value is not a boolean.
     */
    private fun JSONObject.mergeBoolean(key: String, default: Boolean): Boolean =
        if (has(key)) optBoolean(key, default) else default

    /**
     * The result is clamped to 10..40, so 50 becomes 40 and 5 becomes 10; a non-numeric value
     * falls back to the current size, which is clamped too.
     */
    private fun JSONObject.mergeInt(key: String, default: Int): Int =
        if (has(key)) optInt(key, default).coerceIn(10, 40) else default
}
