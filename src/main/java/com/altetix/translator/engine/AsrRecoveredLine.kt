/*
 * Holds a finished line's source text, translation, time span, language pair and optional speaker;
 * sentenceEnd defaults to true but is nullable.
 */
package com.altetix.translator.engine

data class AsrRecoveredLine(
  val id: String,
  val origin: String,
  val translated: String,
  val startMs: Long,
  val endMs: Long,
  val sourceLang: String,
  val targetLang: String,
  val speaker: Int? = null,
  val speakerLabel: String = "",
  val sentenceEnd: Boolean? = true,
)
