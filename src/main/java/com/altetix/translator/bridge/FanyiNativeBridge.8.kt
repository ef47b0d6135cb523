package com.altetix.translator.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.altetix.translator.util.FLog
import com.altetix.translator.util.JsonUtil
import java.io.File
import java.util.concurrent.ExecutorService
import org.json.JSONObject

class FanyiNativeBridge(
    private val host: Host,
    /** 桥方法的后台任务线程池。 */
    private val io: ExecutorService,
) {
    /**
     * 释放资源：释放播放器并关闭后台线程池。
     */
    fun release() {
        // Each step is wrapped separately, so a failing player release still lets the executor
        // shut down.
        runCatching { getPlayer().release() }
        runCatching { io.shutdownNow() }
    }

    // ---- helpers ------------------------------------------------------------

    private fun appName(): String = "易译"
    @Suppress("unused")
    private fun normalMode(): String = "cloud"

    /** 把任何非预期异常兜底成 INTERNAL —— 保证桥方法绝不向页面抛异常。 */
    private inline fun safe(method: String, block: () -> String): String =
        try {
            // Because the function is inline, a `return@safe` inside block returns straight from
            // safe and skips this catch.
            block()
        } catch (t: Throwable) {
            FLog.e("桥方法 $method 异常: ${t.javaClass.simpleName}")
            // When the exception has no message, the class simple name is used instead, so the
            // message text is never null.
            JsonUtil.error("INTERNAL", "原生调用失败：${t.message ?: t.javaClass.simpleName}")
        }

    /** 宿主提供给桥的能力。 */
    interface Host {
        fun currentAudioSource(): String
        fun enterPip(): String
        fun isActivityVisible(): Boolean
        fun isInPipMode(): Boolean
        fun setKeepScreenOn(on: Boolean)
        fun requestRecordPermission()
        fun requestNotificationPermission()
        fun requestSystemAudioCapture()
        fun openUrl(url: String)

        /**
         * 分享应用内文件。返回 false（默认）表示宿主未处理。
         */
        fun shareFile(file: File, mimeType: String, chooserTitle: String): Boolean = false
    }

    private companion object {
        /** 允许的图片 MIME 类型。 */
        val ALLOWED_IMAGE_MIMES = setOf("image/jpeg", "image/png", "image/webp", "image/bmp", "image/tiff")
    }

    /**
     * checkUpdate：后台检查更新，结果经 EventBus 推送 `update_info`：
     * `{requestId, ok, hasUpdate, currentVersionCode, currentVersionName, versionCode, versionName,
     * changelog, sizeBytes, sha256, apkUrl}`，失败时带 `error`。
     *
     * 未登录时直接返回 UNAUTHORIZED。
     */
    @JavascriptInterface
    fun checkUpdate(json: String?): String = safe("checkUpdate") {
        // The token is checked on the calling thread before any background work, so an
        // unauthorized call never queues a task.
        if (!getAccountApi().hasUserToken()) {
            return@safe JsonUtil.error("UNAUTHORIZED", "请先登录")
        }
        val params = JsonUtil.parse(json) ?: JSONObject()
        // The default id uses the current time in milliseconds. Two calls in the same millisecond
        // without an explicit requestId get the same id.
        val requestId = JsonUtil.str(params, "requestId", "upd-${System.currentTimeMillis()}")
        // The bridge call returns {pending, requestId} at once. The page has to match the later
        // update_info event by requestId, since several checks can be in flight.
        io.execute {
            val result = getUpdateManager().check()
            val event = JSONObject().put("requestId", requestId)
            if (result.ok && result.info != null) {
                event.put("ok", true)
                event.put("currentVersionCode", 26)
                event.put("currentVersionName", "1.0.25")
                val m = result.info!!
                // Only non-null keys are copied, so a field that is absent or null in info is also
                // absent from the event, not sent as null.
                for (k in listOf("versionCode", "versionName", "changelog", "sizeBytes", "sha256", "apkUrl")) {
                    if (m.has(k) && !m.isNull(k)) event.put(k, m.get(k))
                }
                // If versionCode is missing it reads as 0, so hasUpdate is false. Example: a
                // server versionCode of 27 gives true, and 26 gives false.
                val hasUpdate = m.optInt("versionCode", 0) > 26
                event.put("hasUpdate", hasUpdate)
            } else {
                event.put("ok", false)
                event.put("error", JSONObject()
                    .put("code", result.code.ifBlank { "UPDATE_CHECK_FAILED" })
                    .put("message", result.message.ifBlank { "检查更新失败" }))
            }
            // The event is built fully first and then copied into the pushed object key by key.
            EventBus.push("update_info") { it: JSONObject ->
                for (k in event.keys()) it.put(k, event.get(k))
            }
        }
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }

    /**
     * downloadAndInstallUpdate：在后台重新检查一次最新版本，再带进度下载安装包。
     * 下载完成后回到主线程拉起系统安装器；若“安装未知应用”权限未放开，
     * 会跳到系统授权页，用户回来再点一次更新即可继续。
     */
    @JavascriptInterface
    fun downloadAndInstallUpdate(json: String?): String = safe("downloadAndInstallUpdate") {
        if (!getAccountApi().hasUserToken()) {
            return@safe JsonUtil.error("UNAUTHORIZED", "请先登录")
        }
        val params = JsonUtil.parse(json) ?: JSONObject()
        val requestId = JsonUtil.str(params, "requestId", "upd-install-${System.currentTimeMillis()}")
        io.execute {
            val check = getUpdateManager().check()
            val info = check.info
            if (!check.ok || info == null) {
                pushDownloadResult(requestId, false, check.code.ifBlank { "UPDATE_CHECK_FAILED" },
                    check.message.ifBlank { "检查更新失败" })
                return@execute
            }
            // A versionCode missing from info reads as 0, which counts as "already latest". The
            // value 26 is the same current code reported by checkUpdate, so both methods agree on
            // whether an update exists.
            if (info.optInt("versionCode", 0) <= 26) {
                pushDownloadResult(requestId, false, "ALREADY_LATEST", "已是最新版本")
                return@execute
            }
            // Without the install permission, the settings page is opened and the task ends with
            // NEED_INSTALL_PERMISSION. Nothing is downloaded, so the user has to call this method
            // again after granting it.
            if (!getUpdateManager().canInstall()) {
                getUpdateManager().openInstallPermissionSettings()
                pushDownloadResult(requestId, false, "NEED_INSTALL_PERMISSION",
                    "请先在系统设置中允许安装未知应用，然后重新点击更新")
                return@execute
            }
            // Progress events carry the same requestId as the final update_download_result, so the
            // page can tell parallel downloads apart.
            val download = getUpdateManager().download(info) { downloadedBytes, totalBytes, percent ->
                EventBus.push("update_download_progress") { it: JSONObject ->
                    it.put("requestId", requestId)
                    it.put("percent", percent)
                    it.put("downloadedBytes", downloadedBytes)
                    it.put("totalBytes", totalBytes)
                }
            }
            val file = download.file
            if (!download.ok || file == null) {
                pushDownloadResult(requestId, false, download.code.ifBlank { "DOWNLOAD_FAILED" },
                    download.message.ifBlank { "下载安装包失败" })
                return@execute
            }
            // Installing must start on the main thread, so the downloaded file is posted through
            // the main looper. The result event for a successful download is pushed only after
            // install() returns, from installUpdate.
            Handler(Looper.getMainLooper()).post { installUpdate(file, requestId) }
        }
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }

    private fun pushDownloadResult(requestId: String, ok: Boolean, code: String = "", message: String = "") {
        EventBus.push("update_download_result") { it: JSONObject ->
            it.put("requestId", requestId)
            it.put("ok", ok)
            // The error object is attached only on failure. Success events carry just requestId
            // and ok.
            if (!ok) it.put("error", JSONObject().put("code", code).put("message", message))
        }
    }

    private fun installUpdate(file: File, requestId: String) {
        try {
            getUpdateManager().install(file)
            pushDownloadResult(requestId, true)
        } catch (t: Throwable) {
            FLog.w("拉起安装器失败: ${t.javaClass.simpleName}")
            pushDownloadResult(requestId, false, "INSTALL_FAILED",
                "无法拉起安装器：${t.message ?: t.javaClass.simpleName}")
        }
    }

    /** 把一次 AccountApi 调用结果写进事件 JSON：成功时展开响应体字段，失败时写 error。 */
    fun JSONObject.putApiOutcome(requestId: String, r: AccountApi.Result): JSONObject {
        put("requestId", requestId)
        put("ok", r.ok)
        if (r.ok) {
            // Every body field except "ok" is copied, so the body cannot overwrite the ok flag
            // written above. Other body keys, including requestId, can still overwrite earlier
            // values.
            for (k in r.body.keys()) if (k != "ok") put(k, r.body.get(k))
        } else {
            put("error", JSONObject().put("code", r.code).put("message", r.message))
        }
        return this
    }

    /**
     * setKeepScreenOn：开关屏幕常亮，参数 `{on}`（默认 true）。
     */
    @JavascriptInterface
    fun setKeepScreenOn(json: String?): String = safe("setKeepScreenOn") {
        val on = JsonUtil.bool(JsonUtil.parse(json), "on", true)
        host.setKeepScreenOn(on)
        JsonUtil.ok("keepScreenOn" to on)
    }

    /**
     * requestRecordPermission：请求系统麦克风权限。
     */
    @JavascriptInterface
    fun requestRecordPermission(): String = safe("requestRecordPermission") {
        host.requestRecordPermission()
        JsonUtil.ok("requested" to true)
    }

    /**
     * requestNotificationPermission：请求系统通知权限。
     */
    @JavascriptInterface
    fun requestNotificationPermission(): String = safe("requestNotificationPermission") {
        host.requestNotificationPermission()
        JsonUtil.ok("requested" to true)
    }

    /**
     * setStarred：设置字幕行的星标。参数 `{recordId, seq, starred}` → 返回 `{ok, starred}`。
     */
    @JavascriptInterface
    fun setStarred(json: String?): String = safe("setStarred") {
        // A missing or unparsable payload is rejected here, unlike the update methods, which fall
        // back to an empty object.
        val params = JsonUtil.parse(json)
            ?: return@safe JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        // Missing values default to -1, which fails the check below. recordId must be positive,
        // while seq 0 is valid.
        val recordId = JsonUtil.long_(params, "recordId", -1)
        val seq = JsonUtil.int_(params, "seq", -1)
        val starred = JsonUtil.bool(params, "starred", true)
        if (recordId <= 0 || seq < 0) {
            return@safe JsonUtil.error("BAD_REQUEST", "缺少记录 id 或行号")
        }
        if (!getHistory().setStarred(recordId, seq, starred)) {
            return@safe JsonUtil.error("NOT_FOUND", "字幕行不存在")
        }
        JsonUtil.ok("starred" to starred)
    }
}
