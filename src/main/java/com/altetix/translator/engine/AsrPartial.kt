/*
 * Holds one in-progress recognition line's text, optional speaker and time span.
 */
package com.altetix.translator.engine

data class AsrPartial(
  val lineId: String,
  val text: String,
  val speaker: Int? = null,
  val speakerLabel: String = "",
  val startMs: Long? = null,
  val endMs: Long? = null,
)
