/*
 * Pairs a line id with two language strings, each empty by default.
 */
package com.altetix.translator.engine

data class AsrLineLangs(val lineId: String, val language: String = "", val translatedLang: String = "")
