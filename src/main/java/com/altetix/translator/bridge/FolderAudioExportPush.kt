package com.altetix.translator.bridge

import com.altetix.translator.data.FolderAudioExport

import java.io.File

import org.json.JSONObject

/**
 * Folder audio export result:
 * `ok` · `exported` · `missing` · `failed` · `filename` · `shared`,
 * plus `path` when a file was written and `message` when nothing was exported.
 */
internal class FolderAudioExportPush(
    private val requestId: String,
    private val folder: String,
    private val path: String?,
    private val export: FolderAudioExport,
    private val shared: Boolean,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("requestId", requestId)
        json.put("folder", folder)
        // ok needs both a written file and at least one exported clip; a written file with zero
        // exports still reports false.
        json.put("ok", path != null && export.exported > 0)
        json.put("exported", export.exported)
        json.put("missing", export.missing)
        json.put("failed", export.failed)
        // Filename is only the last path segment, or empty when nothing was written.
        json.put("filename", path?.let { File(it).name } ?: "")
        if (path != null) json.put("path", path)
        json.put("shared", shared)
        // Message appears only when no file path exists, independent of the counts.
        if (path == null) json.put("message", "该文件夹没有可导出的音频")
    }
}
