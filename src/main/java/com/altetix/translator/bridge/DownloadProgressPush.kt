/*
 * Writes one download progress snapshot into a push object; the listener builds a fresh instance
 * for each progress callback.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

class DownloadProgressPush(
    private val requestId: String,
    private val pct: Int,
    private val bytes: Long,
    private val total: Long,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {
        // The pct field is written under the key percent, while bytes and total keep their names.
        push.put("requestId", requestId)
            .put("percent", pct)
            .put("bytes", bytes)
            .put("total", total)
    }
}
