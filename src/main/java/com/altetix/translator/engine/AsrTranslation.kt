/*
 * Translated text for one line id; engine defaults to soniox, final to false.
 */
package com.altetix.translator.engine

data class AsrTranslation(val lineId: String, val text: String, val engine: String = "soniox", val final: Boolean = false)
