/*
 * Reduces free-form language tags to ten short codes and maps each code to a Locale and a display
 * label. Every lookup runs its input through normalize first, so case and region or script
 * suffixes make no difference.
 */
package com.altetix.translator.engine.util

import java.util.Locale

/**
 * 语言码集中处理。
 * 支持的短码：zh / en / ja / ko / fr / de / es / ru / it / uk。
 */
object Langs {

    /**
     * A sentinel for detection, not a language: it is left out of ALL, and localeOf returns null
     * for it.
     */
    const val AUTO = "auto"

    const val ZH = "zh"
    const val EN = "en"
    const val JA = "ja"
    const val KO = "ko"
    const val FR = "fr"
    const val DE = "de"
    const val ES = "es"
    const val RU = "ru"
    const val UK = "uk"
    const val IT = "it"

    /** 支持的语言列表（不含 auto）。 */
    val ALL: List<String> = listOf(RU, ZH, EN, IT, DE, JA, KO, FR, ES, UK)

    /** 规范化（小写、去地区/脚本）。 */
    fun normalize(code: String?): String = code
        ?.trim()
        ?.lowercase(Locale.US)
        ?.substringBefore('-')
        ?.substringBefore('_')
        .orEmpty()

    /**
     * For example, "ZH-Hans" and "zh_CN" both normalize to "zh" and pass, while null normalizes to
     * an empty string and fails.
     */
    fun isSupported(code: String?): Boolean = normalize(code) in ALL

    /** 该代码对应的 [Locale]。 */
    fun localeOf(code: String?): Locale? = when (normalize(code)) {
        ZH -> Locale.SIMPLIFIED_CHINESE
        EN -> Locale.US
        JA -> Locale.JAPAN
        KO -> Locale.KOREA
        FR -> Locale.FRANCE
        DE -> Locale.GERMANY
        ES -> Locale("es", "ES")
        RU -> Locale("ru", "RU")
        IT -> Locale.ITALIAN
        UK -> Locale("uk", "UA")
        else -> null
    }

    /** 人类可读名。 */
    fun displayName(code: String?): String = when (normalize(code)) {
        ZH -> "中文（简体）"
        EN -> "英语"
        JA -> "日语"
        KO -> "韩语"
        FR -> "法语"
        DE -> "德语"
        ES -> "西班牙语"
        RU -> "俄语"
        IT -> "意大利语"
        UK -> "乌克兰语"
        // Other codes fall back to their normalized form; only null or blank input gets the
        // generic label.
        AUTO -> "自动检测"
        else -> normalize(code).ifEmpty { "未知语言" }
    }
}
