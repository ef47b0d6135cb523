/*
 * Turns each download progress callback into an update_download_progress event on EventBus, tagged
 * with the request id.
 */
package com.altetix.translator.bridge

class DownloadProgressListener(
    private val requestId: String,
) : (Int, Long, Long) -> Unit {
    override fun invoke(pct: Int, bytes: Long, total: Long) {
        EventBus.push(
            "update_download_progress",
            DownloadProgressPush(requestId, pct, bytes, total),
        )
    }
}
