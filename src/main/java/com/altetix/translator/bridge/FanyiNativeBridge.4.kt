package com.altetix.translator.bridge

import android.webkit.JavascriptInterface
import com.altetix.translator.data.FolderAudioExport
import com.altetix.translator.util.FLog
import com.altetix.translator.util.JsonUtil
import java.io.File
import java.util.concurrent.ExecutorService
import org.json.JSONObject

/**
 * 暴露给 WebView 的原生 JS 桥接。
 *
 *  - 所有方法返回 JSON 字符串，失败判断用 `ok` 而非异常。
 *  - 需要触网或耗时的动作在 io 线程异步执行，立即返回 `{pending,requestId}`，
 *    结果经 EventBus 回推页面事件。
 */
class FanyiNativeBridge(
    private val host: Host,
    private val io: ExecutorService,
) {

    // ─────────────────────── 历史录音 ───────────────────────

    @JavascriptInterface
    fun historyExportFolderAudio(paramsJson: String?): String = call("historyExportFolderAudio") {
        val json = JsonUtil.parse(paramsJson) ?: return@call JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        // A blank or missing folder name maps to the default "未分类" folder.
        val folder = JsonUtil.str(json, "folder", "").trim().ifBlank { "未分类" }
        // Without a requestId the page cannot match the pushed event, so callers should send one.
        val requestId = JsonUtil.str(json, "requestId", "folder-audio-${System.currentTimeMillis()}")
        io.execute {
            // Any failure, including Error, becomes an empty export, so the page always receives a
            // result event for this requestId.
            val export = try { history.exportFolderAudio(folder) } catch (e: Throwable) {
                FLog.w("文件夹音频导出失败: ${e.javaClass.simpleName}")
                FolderAudioExport(null, 0, 0, 1)
            }
            // 分享失败不影响结果回推。
            var shared = false
            val zipPath = export.path
            if (!zipPath.isNullOrBlank()) {
                // A share failure or exception leaves shared false and does not stop the result
                // push.
                runCatching { shared = host.shareFile(File(zipPath), "application/zip", "导出文件夹音频") }
            }
            EventBus.push("history_folder_audio_export_result", HistoryFolderAudioExportResult(requestId, folder, zipPath, export, shared))
        }
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }

    @JavascriptInterface
    fun historyPlayAudio(paramsJson: String?): String = call("historyPlayAudio") {
        val json = JsonUtil.parse(paramsJson)
        val id = JsonUtil.long(json, "id", -1L)
        if (id <= 0) return@call JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        val record = history.get(id)?.first
            ?: return@call JsonUtil.error("NOT_FOUND", "记录不存在")
        val path = record.audioPath
        if (path.isNullOrBlank()) return@call JsonUtil.error("NO_AUDIO", "该记录没有录音文件")
        // Values beyond Int range are truncated by toInt().
        val startMs = JsonUtil.long(json, "startMs", 0L).toInt()
        val endMs = JsonUtil.long(json, "endMs", 0L).toInt()
        // A segment needs startMs >= 0 and endMs > startMs, e.g. 1000..4000 plays 3 s; endMs 0
        // (the default) plays the whole file.
        val ok = if (startMs >= 0 && endMs > startMs) player.playSegment(path, startMs, endMs) else player.play(path)
        if (ok) JsonUtil.ok("playing" to true) else JsonUtil.error("PLAYBACK_FAILED", "录音播放失败")
    }

    @JavascriptInterface
    fun historyStopAudio(): String = call("historyStopAudio") {
        player.stop()
        JsonUtil.ok("stopped" to true)
    }

    @JavascriptInterface
    fun historyAudioPosition(): String = call("historyAudioPosition") {
        JsonUtil.ok(
            "positionMs" to player.position(),
            "durationMs" to player.duration(),
            "playing" to player.isPlaying()
        )
    }

    // ─────────────────────── 服务端接口（用户中心 / AI 纪要）───────────────────────

    /** 历史页通用服务端代理：以用户身份调用 /api/ 下的服务端接口，结果异步回推。 */
    @JavascriptInterface
    fun serverApi(paramsJson: String?): String = call("serverApi") {
        val json = JsonUtil.parse(paramsJson) ?: return@call JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val method = JsonUtil.str(json, "method", "GET").trim().uppercase()
        if (method != "GET" && method != "POST" && method != "PATCH" && method != "DELETE") {
            return@call JsonUtil.error("BAD_REQUEST", "不支持的请求方法")
        }
        val path = JsonUtil.str(json, "path", "").trim()
        // Only paths under /api/ go through; a leading "//", "..", backslash or CR/LF is refused,
        // so the user-token request cannot leave the /api/ tree or split the request line.
        if (!path.startsWith("/api/") || path.startsWith("//") || path.contains("..") || path.contains("\\") || path.contains("\n") || path.contains("\r")) {
            return@call JsonUtil.error("BAD_REQUEST", "请求路径不合法")
        }
        val body = json.optJSONObject("body")
        val requestId = JsonUtil.str(json, "requestId", "api-${System.currentTimeMillis()}")
        io.execute {
            val result = accountApi.requestAsUser(method, path, body)
            if (!result.ok) FLog.w("AI 纪要接口失败: ${result.code} ${result.message} status=${result.httpStatus}")
            EventBus.push("server_api_result", ServerApiResult(requestId, result))
        }
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }

    /** 历史页兑换码：需已登录用户中心，成功/失败结果异步回推。 */
    @JavascriptInterface
    fun redeem(paramsJson: String?): String = call("redeem") {
        // Checked before parsing so a logged-out user gets UNAUTHORIZED synchronously, without a
        // pending request.
        if (!accountApi.hasUserToken()) return@call JsonUtil.error("UNAUTHORIZED", "请先登录后使用兑换码")
        val json = JsonUtil.parse(paramsJson) ?: JSONObject()
        val code = JsonUtil.str(json, "code", "").trim()
        if (code.isBlank()) return@call JsonUtil.error("BAD_REQUEST", "兑换码不能为空")
        val requestId = JsonUtil.str(json, "requestId", "redeem-${System.currentTimeMillis()}")
        io.execute {
            val result = accountApi.redeem(code)
            if (!result.ok) FLog.w("兑换失败: ${result.code} ${result.message}")
            EventBus.push("redeem_result", RedeemResult(requestId, result))
        }
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }

    /** 读取当前用户信息，结果异步回推；登录失效时清除本地令牌后重新读取一次。 */
    @JavascriptInterface
    fun me(paramsJson: String?): String = call("me") {
        val json = JsonUtil.parse(paramsJson) ?: JSONObject()
        val requestId = JsonUtil.str(json, "requestId", "me-${System.currentTimeMillis()}")
        io.execute {
            var r = accountApi.me()
            // Retry only when a stored token was rejected: the local token is cleared and settings
            // reloaded, then me() runs once more without it; a second failure is pushed as is,
            // with no loop.
            if (!r.ok && r.code == "UNAUTHORIZED" && accountApi.hasUserToken()) {
                accountApi.logout()
                settingsRepo.reload()
                r = accountApi.me()
                // Marks a successful retry so the page can tell the user the session expired,
                // rather than showing a silent switch to the logged-out state.
                if (r.ok) r.body.put("sessionExpired", true)
            }
            EventBus.push("me_result", MeResult(requestId, r))
        }
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }

    @JavascriptInterface
    fun register(paramsJson: String?): String = accountAuth("register", paramsJson)

    @JavascriptInterface
    fun login(paramsJson: String?): String = accountAuth("login", paramsJson)

    /** 退出登录：本地立即清除登录状态，再异步通知服务端吊销刚才的令牌。 */
    @JavascriptInterface
    fun logout(): String = call("logout") {
        // The token is read before logout() clears it locally; afterwards it could no longer be
        // sent to revoke().
        val token = runCatching { accountApi.userToken() }.getOrDefault("")
        runCatching { accountApi.logout() }.onFailure { FLog.e("清除本地登录令牌失败: ${it.javaClass.simpleName}") }
        runCatching { settingsRepo.reload() }.onFailure { FLog.w("退出后刷新设置缓存失败: ${it.javaClass.simpleName}") }
        // Revocation is best effort on the io thread; local state is already cleared, so a network
        // or server failure is only logged.
        if (token.isNotBlank()) io.execute {
            runCatching {
                val r = accountApi.revoke(token)
                if (!r.ok) FLog.w("服务端吊销令牌失败: ${r.code} ${r.message}")
            }.onFailure { FLog.w("服务端吊销令牌异常: ${it.javaClass.simpleName}") }
        }
        // 登出后再推送一次 me_result，让页面刷新为未登录状态。
        io.execute {
            val me = runCatching { accountApi.me() }.getOrNull()
            EventBus.push("me_result", LogoutMeResult(me))
        }
        JsonUtil.ok("loggedOut" to true)
    }

}
