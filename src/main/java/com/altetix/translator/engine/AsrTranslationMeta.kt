/*
 * Holds translation settings; twoWay is true only when mode equals two_way, ignoring case.
 */
package com.altetix.translator.engine

data class AsrTranslationMeta(
    val enabled: Boolean,
    val engine: String = "soniox",
    val mode: String = "one_way",
    val sourceLang: String = "",
    val targetLang: String = "",
) {
    val twoWay get() = mode.equals("two_way", ignoreCase = true)
}
