package com.altetix.translator.bridge

import android.content.Context
import android.webkit.JavascriptInterface
import com.altetix.translator.engine.EngineModule
import com.altetix.translator.engine.PrepResult
import com.altetix.translator.engine.TranslateOutcome
import com.altetix.translator.engine.Translator
import com.altetix.translator.session.SessionController
import com.altetix.translator.session.TtsManager
import com.altetix.translator.settings.Settings
import com.altetix.translator.util.FLog
import com.altetix.translator.util.JsonUtil
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript 原生桥。
 *
 * 页面侧调用：window.fanyiNative.<method>(JSON字符串) → 返回 JSON 字符串。
 * 快速的方法同步返回；耗时的方法（停止会话、文字翻译）放到 [io] 线程池执行，
 * 立即返回 pending，结果由 [EventBus] 推送。
 *
 * 每个方法都用 try/catch 包住，异常时返回标准错误 JSON。
 */
class FanyiNativeBridge(
    private val host: Host,
    private val io: ExecutorService,
) {

    /** 平台能力端口。 */
    interface Host {
        fun appContext(): Context
        fun engineCacheDir(): String
        fun secureStore(): SecureStore
        fun getSystemAudioCapability(): JSONObject
        fun requestSystemAudioCapture()
        fun clearSystemAudioSource()
        fun getAudioDevices(): JSONArray
        fun enterPip(): String        // 空串表示已发起；非空为状态码
        fun isInPipMode(): Boolean
        fun setLeftWindowNativeChromeInsets(left: Int, top: Int)
        fun clearLeftWindowNativeChromeInsets()
        fun sendLeftWindowChromeCommand(
            controls: List<String>,
            size: String,
            pinned: Boolean,
            fullscreen: Boolean,
            side: String,
            edgeOffset: Int,
            direction: String,
            order: List<String>?
        )
        fun clearLeftWindowChromeCommand()
    }

    /** 账号服务客户端。 */
    private val accountApi = AccountApi(host.appContext())

    private val settingsRepo = SettingsRepository(host)
    private val history = HistoryRepository(host.appContext(), settingsRepo)
    private val config = AppConfig.load(host.appContext())

    /**
     * 停止会话。停止可能较慢，放到 [io] 执行，调用立即返回 pending；
     * 结果（或失败信封）经 session_stop_result 事件回流。
     */
    @JavascriptInterface
    fun stopSessionAsync(json: String): String {
        return try {
            // Unlike translateText, a null parse result is not rejected here; whatever
            // JsonUtil.str does with it decides the fallback id.
            val o = JsonUtil.parse(json)
            // When the page sends no requestId, a time-based one is made; two calls in the same
            // millisecond get the same id, so pages that run concurrent stops should pass their
            // own.
            val requestId = JsonUtil.str(o, "requestId", "stop-" + System.currentTimeMillis())
            io.execute {
                val envelope = try {
                    SessionController.stop()
                } catch (err: Throwable) {
                    FLog.w("异步停止录音失败: " + err.javaClass.simpleName)
                    JSONObject().put("ok", false)
                        .put("error", JSONObject().put("code", "INTERNAL")
                            .put("message", "停止录音失败：" + (err.message ?: err.javaClass.simpleName)))
                }
                // Always pushed, success or failure, so the page can settle the pending entry
                // keyed by requestId; the caught error is wrapped into the same ok/error envelope
                // shape the page expects.
                EventBus.push("session_stop_result") { it.put("requestId", requestId).put("result", envelope) }
            }
            // Returned before the stop finishes; the real outcome arrives only through the
            // session_stop_result event.
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 stopSessionAsync 异常: " + t.javaClass.simpleName)
            JsonUtil.error("INTERNAL", "原生调用失败：${t.message ?: t.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun getSessionSnapshot(): String {
        // The snapshot is returned as is, without the ok envelope the other methods use.
        return try { SessionController.snapshot().toString() }
        catch (t: Throwable) {
            FLog.e("桥方法 getSessionSnapshot 异常: " + t.javaClass.simpleName)
            JsonUtil.error("INTERNAL", "原生调用失败：${t.message ?: t.javaClass.simpleName}")
        }
    }

    // ─────────────────────────── 系统音频 ───────────────────────────

    @JavascriptInterface
    fun requestSystemAudioCapture(): String {
        return try {
            host.requestSystemAudioCapture()
            JsonUtil.ok("requested" to true)
        } catch (t: Throwable) {
            FLog.e("桥方法 requestSystemAudioCapture 异常: " + t.javaClass.simpleName)
            JsonUtil.error("INTERNAL", "原生调用失败：${t.message ?: t.javaClass.simpleName}")
        }
    }

    // ─────────────────────────── 画中画 ───────────────────────────

    @JavascriptInterface
    fun enterPip(): String {
        return try {
            val err = host.enterPip()
            // An empty string from the host means the request was sent, but the window is not yet
            // in PiP; the page should confirm with isInPipMode.
            if (err.isEmpty()) JsonUtil.ok("pending" to true)
            else {
                // PIP_ALREADY is treated as success, so repeated taps do not show an error; other
                // codes pass through as the error code with a readable message.
                if (err == "PIP_ALREADY") JsonUtil.ok("already" to true)
                else JsonUtil.error(err, when (err) {
                    "PIP_NOT_SUPPORTED" -> "当前系统或设备不支持画中画"
                    "PIP_NOT_FOREGROUND" -> "请回到应用后再进入画中画"
                    "PIP_NOT_RECORDING" -> "仅在录音进行中可用画中画"
                    else -> "无法进入画中画，请稍后重试"
                })
            }
        } catch (t: Throwable) {
            FLog.e("桥方法 enterPip 异常: " + t.javaClass.simpleName)
            JsonUtil.error("INTERNAL", "原生调用失败：${t.message ?: t.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun isInPipMode(): String {
        return try { JsonUtil.ok("inPip" to host.isInPipMode()) }
        catch (t: Throwable) {
            FLog.e("桥方法 isInPipMode 异常: " + t.javaClass.simpleName)
            JsonUtil.error("INTERNAL", "原生调用失败：${t.message ?: t.javaClass.simpleName}")
        }
    }

    // ─────────────────────────── 文字翻译 ───────────────────────────

    /**
     * 单次文字翻译：需已登录；在 [io] 中经云端引擎 prepare → translate，
     * 结果经 translate_result 事件回流。
     */
    @JavascriptInterface
    fun translateText(json: String): String {
        return try {
            // 门控：未登录直接拒
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录后再使用")
            }
            val o = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val requestId = JsonUtil.str(o, "requestId", "t-" + System.currentTimeMillis())
            val text = JsonUtil.str(o, "text", "")
            // A whitespace-only text counts as empty and is rejected synchronously, with no event
            // pushed.
            if (text.isBlank()) return JsonUtil.error("BAD_REQUEST", "待翻译文本为空")
            val s = settingsRepo.current()
            // The request's sourceLang and targetLang override the stored settings; missing fields
            // fall back to the settings snapshot taken just above.
            val sourceLang = JsonUtil.str(o, "sourceLang", s.sourceLang)
            val targetLang = JsonUtil.str(o, "targetLang", s.targetLang)
            val mode = normalMode()
            // runBlocking is acceptable here only because it runs on an io pool thread, never on
            // the JavaScript bridge thread; o and s are captured as read at call time, so later
            // settings changes do not affect this request.
            io.execute { runBlocking { doTranslateText(o, requestId, text, sourceLang, targetLang, mode, s) } }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 translateText 异常: " + t.javaClass.simpleName)
            JsonUtil.error("INTERNAL", "原生调用失败：${t.message ?: t.javaClass.simpleName}")
        }
    }

    private suspend fun doTranslateText(
        o: JSONObject, requestId: String, text: String,
        sourceLang: String, targetLang: String, mode: String, s: Settings,
    ) {
        var translator: Translator? = null
        try {
            // Each failure below pushes translate_result with ok false and a distinct code, then
            // returns; finally still closes the translator.
            if (mode != "cloud") {
                EventBus.push("translate_result") {
                    it.put("requestId", requestId).put("ok", false)
                        .put("error", JSONObject().put("code", "MODE_NOT_SUPPORTED"))
                }
                return
            }
            // Server URL and token come from settings, separate from the login check in
            // translateText; either blank gives NOT_CONFIGURED before any translator is created.
            if (s.serverBaseUrl.isBlank() || s.token.isBlank()) {
                EventBus.push("translate_result") {
                    it.put("requestId", requestId).put("ok", false)
                        .put("error", JSONObject().put("code", "NOT_CONFIGURED"))
                }
                return
            }
            translator = EngineModule.createCloudTranslator(s.serverBaseUrl, s.token)
            val prep = translator.prepare(sourceLang, targetLang)
            if (prep is PrepResult.Failed) {
                EventBus.push("translate_result") {
                    it.put("requestId", requestId).put("ok", false)
                        .put("error", JSONObject().put("code", "PREPARE_FAILED"))
                }
                return
            }
            when (val tr = translator.translate(text, sourceLang, targetLang)) {
                is TranslateOutcome.Ok -> {
                    EventBus.push("translate_result") {
                        it.put("requestId", requestId).put("ok", true).put("text", tr.text)
                            .put("sourceLang", sourceLang).put("targetLang", targetLang)
                    }
                    // 按请求的 save 字段可选保存历史记录
                    if (JsonUtil.bool(o, "save", false)) {
                        // The title is the first 24 characters of the source text; a save failure
                        // is only logged.
                        try { history.saveTextRecord(text.take(24), sourceLang, targetLang, mode, text, tr.text) } catch (e2: Throwable) { FLog.w("保存文字翻译失败: " + e2.javaClass.simpleName) }
                    }
                }
                is TranslateOutcome.Err -> EventBus.push("translate_result") {
                    it.put("requestId", requestId).put("ok", false)
                        .put("error", JSONObject().put("code", "TRANSLATE_FAILED"))
                }
            }
        } catch (t: Throwable) {
            FLog.e("translateText 失败: " + t.javaClass.simpleName)
            EventBus.push("translate_result") {
                it.put("requestId", requestId).put("ok", false)
                    .put("error", JSONObject().put("code", "INTERNAL")
                        .put("message", t.message ?: t.javaClass.simpleName))
            }
        } finally {
            // Runs on every path, including the early returns for mode, configuration and prepare
            // failure, so a created translator is never left open; a failing close is swallowed so
            // it cannot replace the result event already pushed.
            try { translator?.close() } catch (_: Throwable) {}
        }
    }

    // ─────────────────────────── 文字朗读 (TTS) ───────────────────────────

    @JavascriptInterface
    fun speak(json: String): String {
        return try {
            // Invalid JSON is treated as an empty object, so it ends in the blank-text BAD_REQUEST
            // rather than a parse error.
            val o = JsonUtil.parse(json) ?: JSONObject()
            // stop takes priority over any text in the same request.
            if (JsonUtil.bool(o, "stop", false)) { TtsManager.stop(); return JsonUtil.ok("stopped" to true) }
            val text = JsonUtil.str(o, "text", "")
            if (text.isBlank()) return JsonUtil.error("BAD_REQUEST", "朗读文本为空")
            val lang = JsonUtil.str(o, "lang", settingsRepo.current().targetLang)
            // The completion callback is ignored; queued only means the speech request was handed
            // off, not that it played.
            TtsManager.speak(text, lang) { }
            JsonUtil.ok("queued" to true)
        } catch (t: Throwable) {
            FLog.e("桥方法 speak 异常: " + t.javaClass.simpleName)
            JsonUtil.error("INTERNAL", "原生调用失败：${t.message ?: t.javaClass.simpleName}")
        }
    }
}
