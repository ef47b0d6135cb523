/*
 * Describes one saved recording: metadata, languages, mode, AI results and folder, all immutable.
 * toJson copies each field into a JSONObject and adds two computed flags, hasAi and hasAudio, so
 * consumers need not inspect aiJson or the filesystem themselves.
 */
package com.altetix.translator.data

import java.io.File
import org.json.JSONObject

data class Record(
    val id: Long,
    val title: String,
    val type: String,
    val createdAt: Long,
    val durationMs: Long,
    val audioPath: String?,
    val sourceLang: String,
    val targetLang: String,
    val mode: String,
    val summary: String = "",
    val aiJson: String = "",
    val aiStatus: String = "",
    val titleManual: Boolean = false,
    val folder: String = "未分类",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("type", type)
        put("createdAt", createdAt)
        put("durationMs", durationMs)
        // A null path is written as an empty string.
        put("audioPath", audioPath ?: "")
        put("sourceLang", sourceLang)
        put("targetLang", targetLang)
        put("mode", mode)
        put("summary", summary)
        put("aiJson", aiJson)
        put("aiStatus", aiStatus)
        put("titleManual", titleManual)
        put("folder", folder)
        // True when aiJson has non-blank text or aiStatus is "done"; an empty aiJson with status
        // "done" still yields true.
        put("hasAi", aiJson.isNotBlank() || aiStatus == "done")
        // Checks the disk on each call, so a deleted file gives false; a null or empty path gives
        // false without touching the filesystem.
        put("hasAudio", !audioPath.isNullOrEmpty() && File(audioPath).exists())
    }
}
