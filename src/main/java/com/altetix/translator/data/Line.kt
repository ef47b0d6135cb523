/*
 * Holds one caption line: its source text, optional translation, status, languages, timing and
 * speaker info, mostly mutable so the line can be updated in place. toJsonString serializes it
 * through JsonBuild.obj, writing a null translation or engine as an empty string and the speaker
 * label as resolved by effectiveSpeakerLabel. toJson parses that same string into a JSONObject, so
 * both outputs carry identical keys.
 */
package com.altetix.translator.data

import com.altetix.translator.engine.util.JsonBuild
import org.json.JSONObject

/** Caption line with its translation and speaker info. */
data class Line(
    val id: String,
    val seq: Int,
    var origin: String,
    var translated: String? = null,
    var status: String = STATUS_PARTIAL,
    var sourceLang: String = "ru",
    var targetLang: String = "zh",
    var startMs: Long = 0,
    var endMs: Long = 0,
    var createdAt: Long = System.currentTimeMillis(),
    var starred: Boolean = false,
    var engine: String? = null,
    var side: String = "",
    var speaker: Int? = null,
    var speakerLabel: String = "",
) {
    /**
     * Passes both the numeric speaker and the stored label to SpeakerLabels.displayLabel; the JSON
     * exports this result instead of the raw speakerLabel field.
     */
    fun effectiveSpeakerLabel(): String = SpeakerLabels.displayLabel(speaker, speakerLabel)

    fun toJsonString(): String {
        return JsonBuild.obj(
            "id" to id,
            "seq" to seq,
            "origin" to origin,
            "translated" to (translated ?: ""),
            "status" to status,
            "sourceLang" to sourceLang,
            "targetLang" to targetLang,
            "startMs" to startMs,
            "endMs" to endMs,
            "createdAt" to createdAt,
            "starred" to starred,
            "engine" to (engine ?: ""),
            "side" to side,
            "speaker" to speaker,
            "speakerLabel" to effectiveSpeakerLabel(),
        )
    }

    /**
     * Built by reparsing toJsonString output, so key changes belong in toJsonString alone.
     */
    fun toJson(): JSONObject = JSONObject(toJsonString())

    /**
     * Values for the status field; a new Line starts as STATUS_PARTIAL unless another status is
     * passed.
     */
    companion object {
        const val STATUS_PARTIAL = "partial"
        const val STATUS_FINAL = "final"
        const val STATUS_TRANSLATED = "translated"
        const val STATUS_NO_TRANSLATE = "no_translate"
        const val STATUS_NO_TRANSLATION = "no_translation"
        const val STATUS_ERROR = "error"
    }
}
