/*
 * Holds one record's listing fields, with defaults for summary, AI status, AI flag, manual-title
 * flag and folder, and turns them into a JSONObject whose keys match the property names.
 */
package com.altetix.translator.data

import org.json.JSONObject

data class RecordSummary(
    val id: Long,
    val title: String,
    val type: String,
    val createdAt: Long,
    val durationMs: Long,
    val preview: String,
    val hasAudio: Boolean,
    val summary: String = "",
    val aiStatus: String = "",
    val hasAi: Boolean = false,
    val titleManual: Boolean = false,
    val folder: String = "未分类",
) {
    /**
     * Every one of the twelve properties is written, defaults included, so each JSON object
     * carries the same key set.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("type", type)
        put("createdAt", createdAt)
        put("durationMs", durationMs)
        put("preview", preview)
        put("hasAudio", hasAudio)
        put("summary", summary)
        put("aiStatus", aiStatus)
        put("hasAi", hasAi)
        put("titleManual", titleManual)
        put("folder", folder)
    }
}
