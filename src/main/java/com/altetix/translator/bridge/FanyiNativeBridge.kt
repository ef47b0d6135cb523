/*
 * Connects a WebView page to the native side: each method the page can call takes a JSON string
 * and returns a JSON string built by JsonUtil.ok or JsonUtil.error. Quick calls such as settings,
 * history, playback, permission requests and picture-in-picture answer on the calling thread. Slow
 * calls first check their input there, then hand the work to the io pool and return {pending,
 * requestId} at once; the worker later pushes a named EventBus event carrying that same requestId
 * so the page can match it. Account, payment, admin and update calls go through the lazily built
 * AccountApi and UpdateManager, live sessions go through SessionController, and the Host supplies
 * actions that need the owning activity. release() stops the player and shuts the pool down; any
 * later asynchronous call is rejected by the executor and comes back as an INTERNAL error.
 */
package com.altetix.translator.bridge

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.altetix.translator.audio.RecordingPlayer
import com.altetix.translator.audio.SystemAudioPermission
import com.altetix.translator.audio.WavReader
import com.altetix.translator.data.FolderAudioExport
import com.altetix.translator.data.HistoryRepository
import com.altetix.translator.engine.EngineModule
import com.altetix.translator.engine.PrepResult
import com.altetix.translator.engine.TranslateOutcome
import com.altetix.translator.engine.Translator
import com.altetix.translator.engine.util.Langs
import com.altetix.translator.session.SessionController
import com.altetix.translator.session.TtsManager
import com.altetix.translator.settings.Settings
import com.altetix.translator.settings.SettingsRepository
import com.altetix.translator.util.FLog
import com.altetix.translator.util.JsonUtil
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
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
    private val context: Context,
    private val host: Host
) {
    /**
     * Only the application context is handed to the lazily built helpers below, so none of them
     * keeps a reference to the Context passed in.
     */
    private val appContext = context.applicationContext
    /**
     * A fixed pool of three daemon threads, all named the same, shared by every asynchronous
     * bridge method. Tasks beyond three wait in the executor's unbounded queue, so one slow
     * network call delays later requests but never drops them. Daemon threads do not keep the
     * process alive on their own.
     */
    private val io: ExecutorService = Executors.newFixedThreadPool(3) { runnable -> Thread(runnable, "fanyi-bridge-io").apply { isDaemon = true } }
    /**
     * Kotlin's default lazy is synchronized, so the first access from the JavaScript thread and
     * from an io thread at the same moment still builds only one repository.
     */
    private val history by lazy { HistoryRepository(appContext) }
    /**
     * Created on first use; release() also touches this property, so it builds a player if none
     * exists yet and then releases it.
     */
    private val player by lazy { RecordingPlayer(appContext) }
    private val settingsRepo by lazy { SettingsRepository.get(appContext) }
    /**
     * Every login check in this class (hasUserToken) and every server call goes through this
     * single instance.
     */
    private val accountApi by lazy { AccountApi(appContext) }
    private val updateManager by lazy { UpdateManager(appContext) }

    /**
     * Callbacks into whatever owns the WebView. Every method here runs on the thread that made the
     * bridge call or on an io thread, never on a thread chosen by the host.
     */
    interface Host {
        fun currentAudioSource(): String
        fun isActivityVisible(): Boolean
        fun isInPipMode(): Boolean
        /**
         * Returns an empty string when the switch was started, "PIP_ALREADY" when already in
         * picture-in-picture, or an error code that enterPip turns into the response code.
         */
        fun enterPip(): String
        fun setKeepScreenOn(on: Boolean)
        fun openUrl(url: String)
        fun requestRecordPermission()
        fun requestSystemAudioCapture()
        fun requestNotificationPermission()
        /**
         * The default returns false, so a host that does not override it reports the file as not
         * shared and historyExportFolderAudio pushes shared=false.
         */
        fun shareFile(file: File, mimeType: String, chooserTitle: String): Boolean = false
    }

    /**
     * Limits used only by translateImage.
     */
    private companion object {
        /**
         * Maximum length of the base64 text after any data-URL prefix is stripped. It is checked
         * before the MIME type, so an oversized image is refused whatever its type.
         */
        const val MAX_IMAGE_BASE64_CHARS = 12582912
        /**
         * Compared against the lowercased MIME after "image/jpg" has been mapped to "image/jpeg";
         * any other value gives VALIDATION_ERROR.
         */
        val ALLOWED_IMAGE_MIMES = setOf("image/jpeg", "image/png", "image/webp", "image/bmp", "image/tiff")
    }

    // Runs a bridge call and turns any failure into an INTERNAL error response.
    private inline fun safe(method: String, block: () -> String): String = try {
        // Because safe is inline and the lambda is labelled safe, a caller's return@safe gives
        // block's result directly; that value becomes the method's response without going through
        // the catch.
        block()
    } catch (e: Throwable) {
        // Only the exception class is logged; its message goes to the page inside the error
        // response instead.
        FLog.e("桥方法 $method 异常: ${e.javaClass.simpleName}")
        // Throwable also catches Errors, so no exception escapes to the WebView; the message falls
        // back to the class name when it is null.
        JsonUtil.error("INTERNAL", "原生调用失败：" + (e.message ?: e.javaClass.simpleName))
    }

    @JavascriptInterface
    fun appInfo(): String = safe("appInfo") {
        // versionCode is the same UpdateManager constant that checkUpdate and
        // downloadAndInstallUpdate compare against. appName and name carry the same value, and
        // debug is always false.
        JsonUtil.ok(
            "versionName" to "1.0.25",
            "versionCode" to UpdateManager.CURRENT_VERSION_CODE,
            "sdkInt" to Build.VERSION.SDK_INT,
            "appName" to appName(),
            "name" to appName(),
            "packageName" to appContext.packageName,
            "debug" to false
        )
    }

    // ── settings bridge helpers ───────────────────────────────
    @JavascriptInterface
    fun getSettings(): String = safe("getSettings") {
        // maskToken is called only for its effect on json; its return value is not used, and the
        // object it changed is what the page receives.
        val json = settingsRepo.currentJson()
        SettingsRepository.maskToken(json)
        // The page gets the settings twice: nested under "settings" and copied key by key onto the
        // top level beside ok.
        JSONObject().put("ok", true).put("settings", json).apply {
            json.keys().forEach { key -> put(key, json.get(key)) }
        }.toString()
    }

    @JavascriptInterface
    fun saveSettings(json: String?): String = safe("saveSettings") {
        // Null or malformed input gives BAD_REQUEST and nothing is saved.
        val body = JsonUtil.parse(json) ?: return@safe JsonUtil.error("BAD_REQUEST", "设置参数不是合法 JSON")
        // Reparsing through toString gives an independent copy. Removing these four keys means the
        // server address and token cannot be changed through this call, whatever the page sends.
        val safeBody = JSONObject(body.toString()).apply {
            remove("serverBaseUrl")
            remove("token")
            remove("clearToken")
            remove("hasToken")
        }
        // save returns the stored Settings; its JSON is masked before it is echoed back, exactly
        // as in getSettings.
        val saved = settingsRepo.save(safeBody).toJsonObject()
        SettingsRepository.maskToken(saved)
        JsonUtil.ok("settings" to saved)
    }

    @JavascriptInterface
    fun startSession(json: String?): String = safe("startSession") {
        // The login check runs before any parsing, so a logged-out call never reaches
        // SessionController.
        if (!accountApi.hasUserToken()) return@safe JsonUtil.error("UNAUTHORIZED", "请先登录后再使用")
        // Missing or malformed JSON counts as an empty object, so every field falls back to the
        // saved settings.
        val body = JsonUtil.parse(json) ?: JSONObject()
        val settings = settingsRepo.current()
        // normalMode always returns "cloud", so every session is started in that mode.
        val backend = normalMode()
        // The value is lowercased with Locale.ROOT, then mapped. "System" becomes "system",
        // "debug" is refused, and anything else, including an empty string or "MIC", becomes
        // "mic".
        val audioSource = JsonUtil.str(body, "audioSource", settings.audioSource).lowercase(Locale.ROOT).let {
            when (it) {
                "system" -> "system"
                "debug" -> return@safe JsonUtil.error("DEBUG_ONLY", "仅调试构建可用")
                else -> "mic"
            }
        }
        // Only chatMode "auto", in any letter case, turns on auto mode; every other value,
        // including none, gives a session with an empty chatMode.
        val chatMode = JsonUtil.str(body, "chatMode", "").lowercase(Locale.ROOT)
        val auto = chatMode == "auto"
        // In auto mode the source language is always "auto", and any sourceLang in the body is
        // ignored.
        val src = if (auto) "auto" else JsonUtil.str(body, "sourceLang", settings.sourceLang)
        // The inner read of the same key matters only when targetLang is absent. In that case auto
        // mode gives "auto" while normal mode gives the saved target. Example: {chatMode:"auto"}
        // gives src "auto" and tgt "auto".
        val tgt = JsonUtil.str(body, "targetLang", if (auto) JsonUtil.str(body, "targetLang", "auto") else settings.targetLang)
        // Exact string equality, checked only outside auto mode, so "auto"/"auto" from the example
        // above is allowed. Codes differing only in case pass this check.
        if (!auto && src == tgt) return@safe JsonUtil.error("BAD_REQUEST", "源语言与目标语言不能相同")
        val folder = JsonUtil.str(body, "folder", "未分类")
        val autoSave = JsonUtil.bool(body, "autoSave", settings.autoSave)
        val tts = JsonUtil.bool(body, "tts", settings.autoSpeak)
        // The default follows the resolved source, so a system-audio session records as "system"
        // unless the page says otherwise.
        val recordType = JsonUtil.str(body, "recordType", if (audioSource == "system") "system" else "mic")
        val translationMode = Settings.normalizeTranslationMode(JsonUtil.str(body, "translationMode", settings.translationMode))
        // Without capture permission no session starts. The host is asked for permission and an ok
        // response with needsSystemAudioPermission is returned; the page must call startSession
        // again after the user grants it.
        if (audioSource == "system" && !SystemAudioPermission.hasPermission()) {
            host.requestSystemAudioCapture()
            return@safe JsonUtil.ok(
                "needsSystemAudioPermission" to true,
                "message" to "已请求系统声音授权，授权后请重新开始"
            )
        }
        // Every value here has already been defaulted and checked above; SessionController
        // receives no raw page input.
        val cfg = SessionController.StartConfig(
            mode = backend,
            audioSource = audioSource,
            sourceLang = src,
            targetLang = tgt,
            folder = folder,
            autoSave = autoSave,
            tts = tts,
            recordType = recordType,
            chatMode = if (auto) "auto" else "",
            translationMode = translationMode
        )
        // start's result object is serialized directly as the response, so its shape is defined by
        // SessionController.
        SessionController.start(cfg).toString()
    }

    @JavascriptInterface
    fun retranslate(json: String?): String = safe("retranslate") {
        // Unlike startSession, malformed JSON is refused here instead of being treated as empty.
        val body = JsonUtil.parse(json) ?: return@safe JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val lineId = JsonUtil.str(body, "lineId", "")
        // A blank id is refused before SessionController sees it.
        if (lineId.isBlank()) return@safe JsonUtil.error("BAD_REQUEST", "缺少 lineId")
        SessionController.retranslate(lineId).toString()
    }

    /**
     * Always refuses with DEBUG_ONLY, the same code startSession gives for audioSource "debug". It
     * cannot throw, so it is not wrapped in safe.
     */
    @JavascriptInterface
    fun debugFeedWav(json: String?): String = JsonUtil.error("DEBUG_ONLY", "仅调试构建可用")

    /**
     * Feeds the PCM bytes into the running session, then flushes so buffered audio is processed at
     * once. Any failure is logged by class name only and does not reach the caller.
     */
    private fun feedDebugPcm(pcm: WavReader.Pcm, realtime: Boolean) {
        try {
            val fed = SessionController.debugFeedPcm(pcm.pcm, realtime)
            SessionController.debugFlush()
            // fed is the count that debugFeedPcm returns; it is logged against the total byte
            // count of the buffer.
            FLog.d("debugFeedWav 注入完成 fed=$fed/${pcm.pcm.size} 字节，已 flush")
        } catch (e: Throwable) {
            FLog.e("debugFeedWav 注入异常: ${e.javaClass.simpleName}")
        }
    }

    // Accepts a readable absolute path, otherwise looks the file name up in app and download directories.
    private fun resolveDebugWav(pathOrName: String): Pair<File, Boolean>? {
        // Returns the file together with a flag: false when the given absolute path was used as
        // is, true when the file was found by name in one of the fallback directories. Blank input
        // returns null.
        val trimmed = pathOrName.trim()
        if (trimmed.isEmpty()) return null
        val file = File(trimmed)
        if (file.isAbsolute && file.isFile && file.canRead()) return file to false
        // Only the last path segment is searched for, so "sub/dir/a.wav" is looked up as "a.wav".
        val name = file.name
        if (name.isEmpty()) return null
        // listOfNotNull drops the external files directory when it is unavailable. The list order
        // is the search order, and the first readable file wins.
        val candidates = listOfNotNull(
            appContext.getExternalFilesDir(null)?.let { File(it, name) },
            File(appContext.filesDir, name),
            File("/sdcard/Download", name),
            File("/storage/emulated/0/Download", name),
            File("/data/local/tmp", name)
        )
        for (candidate in candidates) {
            if (candidate.isFile && candidate.canRead()) return candidate to true
        }
        return null
    }

    @JavascriptInterface
    fun pauseSession(): String = safe("pauseSession") {
        // Pause, resume and stop run synchronously on the bridge thread and return
        // SessionController's envelope as the response.
        SessionController.pause().toString()
    }

    @JavascriptInterface
    fun resumeSession(): String = safe("resumeSession") {
        SessionController.resume().toString()
    }

    @JavascriptInterface
    fun stopSession(): String = safe("stopSession") {
        // The blocking form of stop; stopSessionAsync below does the same work on io.
        SessionController.stop().toString()
    }


    /**
     * 停止会话。停止可能较慢，放到 [io] 执行，调用立即返回 pending；
     * 结果（或失败信封）经 session_stop_result 事件回流。
     */
    @JavascriptInterface
    fun stopSessionAsync(json: String): String {
        return try {
            // The parsed object may be null; it is passed to JsonUtil.str in that case too, as in
            // the other methods here, and the requestId then falls back to a timestamped "stop-"
            // id.
            val o = JsonUtil.parse(json)
            val requestId = JsonUtil.str(o, "requestId", "stop-" + System.currentTimeMillis())
            // The response below is returned before this task runs, so the page sees pending
            // before the stop actually happens.
            io.execute {
                val envelope = try {
                    SessionController.stop()
                } catch (err: Throwable) {
                    FLog.w("异步停止录音失败: " + err.javaClass.simpleName)
                    // The failure object has the same ok/error shape as JsonUtil.error, so the
                    // page handles both outcomes the same way.
                    JSONObject().put("ok", false)
                        .put("error", JSONObject().put("code", "INTERNAL")
                            .put("message", "停止录音失败：" + (err.message ?: err.javaClass.simpleName)))
                }
                // Sent whether stop succeeded or failed; the page matches it by requestId.
                EventBus.push("session_stop_result", StopSessionAsyncPush(requestId, envelope))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 stopSessionAsync 异常: " + t.javaClass.simpleName)
            JsonUtil.error("INTERNAL", "原生调用失败：${t.message ?: t.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun getSessionSnapshot(): String {
        // The snapshot comes back synchronously, so the page can poll it without waiting for
        // events.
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
            // Only starts the request; the grant is not reported here, which is why startSession
            // must be called again afterwards.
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
            // An empty string means the host started the switch, so the response only says
            // pending.
            val err = host.enterPip()
            if (err.isEmpty()) JsonUtil.ok("pending" to true)
            else {
                // PIP_ALREADY counts as success. For the three known codes a matching message is
                // chosen; any other host code is passed on as the error code with a generic
                // message.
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
        // Asks the host on every call; nothing is cached here.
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
            // A caller-supplied requestId is echoed unchanged in both the response and the later
            // translate_result event.
            val requestId = JsonUtil.str(o, "requestId", "t-" + System.currentTimeMillis())
            val text = JsonUtil.str(o, "text", "")
            // Only blank text is refused; non-blank text is sent without trimming.
            if (text.isBlank()) return JsonUtil.error("BAD_REQUEST", "待翻译文本为空")
            // The settings are read once here, so the default languages and the server fields used
            // later come from the same snapshot.
            val settings = settingsRepo.current()
            val sourceLang = JsonUtil.str(o, "sourceLang", settings.sourceLang)
            val targetLang = JsonUtil.str(o, "targetLang", settings.targetLang)
            // Always "cloud"; doTranslateText pushes an offline-removed event for any other mode.
            val mode = normalMode()
            // runBlocking is acceptable here only because it runs on an io pool thread, never on
            // the JavaScript bridge thread; o and settings are captured as read at call time, so later
            // settings changes do not affect this request.
            io.execute { runBlocking { translateTextTask(o, requestId, text, sourceLang, targetLang, mode, settings) } }
            // The response is sent before the translation runs; the outcome arrives only as a
            // translate_result event.
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 translateText 异常: " + t.javaClass.simpleName)
            JsonUtil.error("INTERNAL", "原生调用失败：${t.message ?: t.javaClass.simpleName}")
        }
    }

    internal suspend fun doTranslateText(
        o: JSONObject, requestId: String, text: String,
        sourceLang: String, targetLang: String, mode: String, settings: Settings,
    ) {
        // Kept nullable and declared outside try so finally can close the translator only when one
        // was actually created.
        var translator: Translator? = null
        try {
            // Any mode other than "cloud" ends with an offline-removed event before any settings
            // check or network work.
            if (mode != "cloud") {
                EventBus.push("translate_result", TranslateOfflineRemovedPush(requestId))
                return
            }
            // Server URL and token come from settings, separate from the login check in
            // translateText; either blank gives CLOUD_NOT_CONFIGURED before any translator is created.
            if (settings.serverBaseUrl.isBlank() || settings.token.isBlank()) {
                EventBus.push("translate_result", TranslateCloudNotConfiguredPush(requestId))
                return
            }
            translator = EngineModule.createCloudTranslator(settings.serverBaseUrl, settings.token)
            // prepare must succeed before translate is called. A Failed result is pushed and the
            // method returns, and finally still closes the translator.
            val prep = translator.prepare(sourceLang, targetLang)
            if (prep is PrepResult.Failed) {
                EventBus.push("translate_result", TranslatePrepFailedPush(requestId, prep))
                return
            }
            // Every branch below pushes exactly one translate_result event for this requestId; the
            // catch pushes one for exceptions.
            when (val tr = translator.translate(text, sourceLang, targetLang)) {
                is TranslateOutcome.Ok -> {
                    // The success event is pushed before the optional save, so a save failure
                    // cannot change what the page already received.
                    EventBus.push("translate_result", TranslateSuccessPush(requestId, tr, sourceLang, targetLang))
                    // 按请求的 save 字段可选保存历史记录
                    if (JsonUtil.bool(o, "save", false)) {
                        // The first 24 characters of the source text become the record title. A
                        // failed save is logged and swallowed.
                        try { history.saveTextRecord(text.take(24), sourceLang, targetLang, mode, text, tr.text) } catch (e2: Throwable) { FLog.w("保存文字翻译失败: " + e2.javaClass.simpleName) }
                    }
                }
                is TranslateOutcome.Err -> EventBus.push("translate_result", TranslateErrPush(requestId, tr))
            }
        } catch (t: Throwable) {
            // Exceptions from creating the translator, prepare or translate all end up here as one
            // exception event.
            FLog.e("translateText 失败: " + t.javaClass.simpleName)
            EventBus.push("translate_result", TranslateExceptionPush(requestId, t))
        } finally {
            // Errors from close are ignored so they cannot replace an event that was already
            // pushed.
            try { translator?.close() } catch (_: Throwable) {}
        }
    }

    // ─────────────────────────── 文字朗读 (TTS) ───────────────────────────

    @JavascriptInterface
    fun speak(json: String): String {
        return try {
            // Missing or malformed JSON counts as empty, which then fails the blank-text check
            // below.
            val o = JsonUtil.parse(json) ?: JSONObject()
            // When stop is true, any text in the request is ignored and speech is stopped instead.
            if (JsonUtil.bool(o, "stop", false)) { TtsManager.stop(); return JsonUtil.ok("stopped" to true) }
            val text = JsonUtil.str(o, "text", "")
            if (text.isBlank()) return JsonUtil.error("BAD_REQUEST", "朗读文本为空")
            // Without lang, the saved target language is used.
            val lang = JsonUtil.str(o, "lang", settingsRepo.current().targetLang)
            // Queued only means the speech request was handed off; the completion raises a toast
            // event (SpeakToast).
            TtsManager.speak(text, lang, SpeakToast)
            JsonUtil.ok("queued" to true)
        } catch (t: Throwable) {
            FLog.e("桥方法 speak 异常: " + t.javaClass.simpleName)
            JsonUtil.error("INTERNAL", "原生调用失败：${t.message ?: t.javaClass.simpleName}")
        }
    }

    /** 测试服务器连通性（异步；结果通过事件回推）。 */
    @JavascriptInterface
    fun testServer(json: String): String = safe("testServer") {
        // token 为掩码或为空时沿用已保存值
        val obj = JsonUtil.parse(json) ?: JSONObject()
        // Settings are read on the bridge thread; the probe only receives the resolved URL and
        // token strings.
        val settings = settingsRepo.current()
        val baseUrl = JsonUtil.str(obj, "baseUrl", settings.serverBaseUrl)
        var token = JsonUtil.str(obj, "token", settings.token)
        if (SettingsRepository.isMaskedToken(token) || token.isBlank()) token = settings.token
        // The URL is checked only after the token fallback, and only for being blank.
        if (baseUrl.isBlank()) return@safe JsonUtil.error("BAD_REQUEST", "服务器地址为空")
        io.execute {
            // startedAt is taken before the probe; both events fall back to the time since it when no
            // latency was measured.
            val startedAt = System.currentTimeMillis()
            try {
                // A returned result, even a failed probe, goes out as TestServerPush; only a
                // thrown exception gives the failure event.
                val result = EngineModule.testServer(baseUrl, token)
                EventBus.push("server_test_result", TestServerPush(result, startedAt))
            } catch (t: Throwable) {
                // Only the exception type is logged here; the message goes to the page in the
                // event's message field.
                FLog.w("testServer 失败: ${t.javaClass.simpleName}")
                EventBus.push("server_test_result", TestServerFailurePush(startedAt, t))
            }
        }
        // The response carries no requestId, so the page can only match server_test_result by
        // order.
        JsonUtil.ok("pending" to true)
    }

    /** 设置当前会话的概要（JSONObject：summary） */
    @JavascriptInterface
    fun setSessionSummary(json: String): String = safe("setSessionSummary") {
        // The summary is passed to SessionController as is; an absent field becomes an empty
        // string.
        val obj = JsonUtil.parse(json)
            ?: return@safe JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val summary = JsonUtil.str(obj, "summary", "")
        SessionController.setSessionSummary(summary).toString()
    }

    /** 历史：更新概要（JSONObject：id、summary） */
    @JavascriptInterface
    fun historySetSummary(json: String): String = safe("historySetSummary") {
        val obj = JsonUtil.parse(json)
            ?: return@safe JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        // A missing or non-numeric id gives -1 and is refused below. The summary is read before
        // the id check, but nothing is written until both pass.
        val id = JsonUtil.long(obj, "id", -1L)
        val summary = JsonUtil.str(obj, "summary", "")
        if (id <= 0) return@safe JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        // false from the repository means no row was updated and becomes NOT_FOUND.
        val ok = history.updateSummary(id, summary)
        if (!ok) return@safe JsonUtil.error("NOT_FOUND", "记录不存在")
        JsonUtil.ok("id" to id)
    }

    /** 历史：列出摘要（JSONObject：query，可选） */
    @JavascriptInterface
    fun historyList(json: String): String = safe("historyList") {
        // Null is allowed here: missing or malformed JSON lists with an empty query.
        val obj = JsonUtil.parse(json)
        val query = JsonUtil.str(obj, "query", "")
        val records = history.list(query)
        // Each record is serialized with its own toJson, so the shape of each entry is defined by
        // the record type.
        val arr = org.json.JSONArray()
        for (r in records) arr.put(r.toJson())
        JsonUtil.ok("records" to arr)
    }

    /** 历史：获取详情（JSONObject：id） */
    @JavascriptInterface
    fun historyGet(json: String): String = safe("historyGet") {
        val obj = JsonUtil.parse(json)
        val id = JsonUtil.long(obj, "id", -1L)
        if (id <= 0) return@safe JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        // get returns the record paired with its lines, or null when the id is unknown.
        val detail = history.get(id)
            ?: return@safe JsonUtil.error("NOT_FOUND", "记录不存在")
        val (record, lines) = detail
        val linesArr = org.json.JSONArray()
        for (line in lines) linesArr.put(line.toJson())
        // A null audioPath becomes an empty string, so the page always gets a string, both inside
        // the record and at the top level.
        val recordJson = record.toJson().apply {
            // 把可能存在的本地音频路径暴露给前端
            put("audioPath", record.audioPath ?: "")
        }
        JsonUtil.ok(
            "record" to recordJson,
            "lines" to linesArr,
            "audioPath" to (record.audioPath ?: ""),
        )
    }

    /** 历史：重命名（JSONObject：id、title） */
    @JavascriptInterface
    fun historyRename(json: String): String = safe("historyRename") {
        val obj = JsonUtil.parse(json)
            ?: return@safe JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val id = JsonUtil.long(obj, "id", -1L)
        // Trimmed before the blank check, so "   " is refused and "  a  " is stored and echoed as
        // "a".
        val title = JsonUtil.str(obj, "title", "").trim()
        if (id <= 0) return@safe JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        if (title.isBlank()) return@safe JsonUtil.error("BAD_REQUEST", "标题不能为空")
        val ok = history.rename(id, title)
        if (!ok) return@safe JsonUtil.error("NOT_FOUND", "记录不存在")
        JsonUtil.ok("id" to id, "title" to title)
    }

    /** 历史：写入 AI 回写结果（title/summary/aiJson/aiStatus） */
    @JavascriptInterface
    fun historySetAi(json: String): String = safe("historySetAi") {
        val obj = JsonUtil.parse(json)
            ?: return@safe JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val id = JsonUtil.long(obj, "id", -1L)
        if (id <= 0) return@safe JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        // Each of title and summary is null when its key is absent; an empty string means the key
        // was present with empty content. updateAi receives that difference.
        val title = if (obj.has("title")) obj.optString("title", "") else null
        val summary = if (obj.has("summary")) obj.optString("summary", "") else null
        // aiJson accepts either an object or a string. Example: {"aiJson":{"k":1}} stores the text
        // {"k":1}, and {"aiJson":"x"} stores x.
        val aiJson = if (!obj.has("aiJson")) null else {
            val v = obj.optJSONObject("aiJson")
            if (v != null) v.toString() else obj.optString("aiJson", "")
        }
        // An aiStatus that is present but blank is treated the same as an absent one.
        val aiStatus = if (obj.has("aiStatus")) obj.optString("aiStatus", "").takeIf { it.isNotBlank() } else null
        val ok = history.updateAi(id, title = title, summary = summary, aiJson = aiJson, aiStatus = aiStatus)
        if (!ok) return@safe JsonUtil.error("NOT_FOUND", "记录不存在")
        JsonUtil.ok("id" to id)
    }

    /** 历史：移动到文件夹（id、folder；folder 不能为空） */
    @JavascriptInterface
    fun historySetFolder(json: String): String = safe("historySetFolder") {
        val obj = JsonUtil.parse(json)
            ?: return@safe JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val id = JsonUtil.long(obj, "id", -1L)
        if (id <= 0) return@safe JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        // Trimmed first, so the 1 to 40 character limit applies to the trimmed name.
        val folder = JsonUtil.str(obj, "folder", "").trim()
        if (folder.isEmpty()) return@safe JsonUtil.error("BAD_REQUEST", "文件夹不能为空")
        if (folder.length > 40) return@safe JsonUtil.error("BAD_REQUEST", "文件夹名称过长")
        val ok = history.setFolder(id, folder)
        if (!ok) return@safe JsonUtil.error("NOT_FOUND", "记录不存在")
        JsonUtil.ok("id" to id, "folder" to folder)
    }

    /** 历史：删除（JSONObject：id） */
    @JavascriptInterface
    fun historyDelete(json: String): String = safe("historyDelete") {
        // Null JSON is not refused here; it falls through to id -1 and the BAD_REQUEST below.
        val obj = JsonUtil.parse(json)
        val id = JsonUtil.long(obj, "id", -1L)
        if (id <= 0) return@safe JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        val ok = history.delete(id)
        if (!ok) return@safe JsonUtil.error("NOT_FOUND", "记录不存在")
        JsonUtil.ok("id" to id)
    }

    /** 历史：清空 */
    @JavascriptInterface
    fun historyClear(): String = safe("historyClear") {
        // Whatever clearAll returns goes back to the page as removedAudio.
        val removed = history.clearAll()
        JsonUtil.ok("removedAudio" to removed)
    }

    /** 历史：导出本地文件（JSONObject：id、format=txt|srt）返回本地路径 */
    @JavascriptInterface
    fun historyExport(json: String): String = safe("historyExport") {
        val obj = JsonUtil.parse(json)
            ?: return@safe JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val id = JsonUtil.long(obj, "id", -1L)
        // Kotlin's lowercase() ignores the device locale, so "SRT" matches "srt" on every device.
        val format = JsonUtil.str(obj, "format", "txt").lowercase()
        if (id <= 0) return@safe JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        // An unsupported format is refused before the repository is touched.
        val path = when (format) {
            "srt" -> history.exportSrt(id)
            "txt" -> history.exportTxt(id)
            else -> return@safe JsonUtil.error("BAD_REQUEST", "不支持的导出格式：$format")
        }
        // null from either export means the record was missing or the file could not be written;
        // both give NOT_FOUND.
        if (path == null) return@safe JsonUtil.error("NOT_FOUND", "记录不存在或导出失败")
        JsonUtil.ok("path" to path, "format" to format)
    }


    // ─────────────────────── 历史录音 ───────────────────────

    @JavascriptInterface
    fun historyExportFolderAudio(paramsJson: String?): String = safe("historyExportFolderAudio") {
        val json = JsonUtil.parse(paramsJson) ?: return@safe JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        // A blank or absent folder is exported as the default folder name, the same default
        // startSession uses.
        val folder = JsonUtil.str(json, "folder", "").trim().ifBlank { "未分类" }
        val requestId = JsonUtil.str(json, "requestId", "folder-audio-${System.currentTimeMillis()}")
        io.execute {
            // A thrown export error becomes an export with a null path, so the share below is
            // skipped and the page still gets a result event.
            val export = try { history.exportFolderAudio(folder) } catch (e: Throwable) {
                FLog.w("文件夹音频导出失败: ${e.javaClass.simpleName}")
                FolderAudioExport(null, 0, 0, 1)
            }
            // 分享失败不影响结果回推。
            var shared = false
            val zipPath = export.path
            // Sharing is tried only for a non-blank zip path. runCatching keeps any host exception
            // from stopping the push, leaving shared false.
            if (!zipPath.isNullOrBlank()) {
                runCatching { shared = host.shareFile(File(zipPath), "application/zip", "导出文件夹音频") }
            }
            // The event reports the folder, the zip path, the export details and whether sharing
            // started.
            EventBus.push("history_folder_audio_export_result", FolderAudioExportPush(requestId, folder, zipPath, export, shared))
        }
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }

    @JavascriptInterface
    fun historyPlayAudio(paramsJson: String?): String = safe("historyPlayAudio") {
        // Null JSON is accepted here and leads to the missing-id error below.
        val json = JsonUtil.parse(paramsJson)
        val id = JsonUtil.long(json, "id", -1L)
        if (id <= 0) return@safe JsonUtil.error("BAD_REQUEST", "缺少记录 id")
        val record = history.get(id)?.first
            ?: return@safe JsonUtil.error("NOT_FOUND", "记录不存在")
        val path = record.audioPath
        if (path.isNullOrBlank()) return@safe JsonUtil.error("NO_AUDIO", "该记录没有录音文件")
        // Millisecond values arrive as Long and are narrowed to Int for the player.
        val startMs = JsonUtil.long(json, "startMs", 0L).toInt()
        val endMs = JsonUtil.long(json, "endMs", 0L).toInt()
        // A segment plays only when start is at least 0 and end is after start. Example: 0/0 (both
        // absent) or 1000/500 plays the whole file, while 1000/5000 plays just that range.
        val ok = if (startMs >= 0 && endMs > startMs) player.playSegment(path, startMs, endMs) else player.play(path)
        if (ok) JsonUtil.ok("playing" to true) else JsonUtil.error("PLAYBACK_FAILED", "录音播放失败")
    }

    @JavascriptInterface
    fun historyStopAudio(): String = safe("historyStopAudio") {
        player.stop()
        JsonUtil.ok("stopped" to true)
    }

    @JavascriptInterface
    fun historyAudioPosition(): String = safe("historyAudioPosition") {
        // Position, duration and playing state are read from the player on each call, so the page
        // can poll this.
        JsonUtil.ok(
            "positionMs" to player.position(),
            "durationMs" to player.duration(),
            "playing" to player.isPlaying()
        )
    }

    // ─────────────────────── 服务端接口（用户中心 / AI 纪要）───────────────────────

    /** 历史页通用服务端代理：以用户身份调用 /api/ 下的服务端接口，结果异步回推。 */
    @JavascriptInterface
    fun serverApi(paramsJson: String?): String = safe("serverApi") {
        val json = JsonUtil.parse(paramsJson) ?: return@safe JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        // Uppercased after trimming, so "post" is accepted as POST; only the four listed methods
        // pass.
        val method = JsonUtil.str(json, "method", "GET").trim().uppercase()
        if (method != "GET" && method != "POST" && method != "PATCH" && method != "DELETE") {
            return@safe JsonUtil.error("BAD_REQUEST", "不支持的请求方法")
        }
        val path = JsonUtil.str(json, "path", "").trim()
        // The path must start with /api/ and contain no "..", backslash, carriage return or
        // newline. Example: "/api/notes?id=3" passes, while "/api/../admin" and "/x" are refused.
        if (!path.startsWith("/api/") || path.startsWith("//") || path.contains("..") || path.contains("\\") || path.contains("\n") || path.contains("\r")) {
            return@safe JsonUtil.error("BAD_REQUEST", "请求路径不合法")
        }
        // body is used only when it is a JSON object; a missing or non-object value becomes null.
        val body = json.optJSONObject("body")
        val requestId = JsonUtil.str(json, "requestId", "api-${System.currentTimeMillis()}")
        io.execute {
            // There is no login check here; the request is made with whatever user state
            // AccountApi holds, and the outcome, including any auth error, comes back in the
            // event.
            val result = accountApi.requestAsUser(method, path, body)
            if (!result.ok) FLog.w("AI 纪要接口失败: ${result.code} ${result.message} status=${result.httpStatus}")
            EventBus.push("server_api_result", ServerApiPush(requestId, result))
        }
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }

    /** 历史页兑换码：需已登录用户中心，成功/失败结果异步回推。 */
    @JavascriptInterface
    fun redeem(paramsJson: String?): String = safe("redeem") {
        // The login check comes before parsing, so a logged-out page gets UNAUTHORIZED even with
        // an empty code.
        if (!accountApi.hasUserToken()) return@safe JsonUtil.error("UNAUTHORIZED", "请先登录后使用兑换码")
        val json = JsonUtil.parse(paramsJson) ?: JSONObject()
        // The code is trimmed, and a blank one never leaves the device.
        val code = JsonUtil.str(json, "code", "").trim()
        if (code.isBlank()) return@safe JsonUtil.error("BAD_REQUEST", "兑换码不能为空")
        val requestId = JsonUtil.str(json, "requestId", "redeem-${System.currentTimeMillis()}")
        io.execute {
            val result = accountApi.redeem(code)
            if (!result.ok) FLog.w("兑换失败: ${result.code} ${result.message}")
            // The push object receives the bridge itself along with the result.
            EventBus.push("redeem_result", RedeemPush(this, requestId, result))
        }
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }

    /** 读取当前用户信息，结果异步回推；登录失效时清除本地令牌后重新读取一次。 */
    @JavascriptInterface
    fun me(paramsJson: String?): String = safe("me") {
        val json = JsonUtil.parse(paramsJson) ?: JSONObject()
        val requestId = JsonUtil.str(json, "requestId", "me-${System.currentTimeMillis()}")
        io.execute {
            // Runs on io so the network call does not block the bridge thread.
            var r = accountApi.me()
            // A single retry: only when the server says UNAUTHORIZED while a local token exists,
            // the local login is cleared, cached settings are reloaded, and me is called once more
            // without that token.
            if (!r.ok && r.code == "UNAUTHORIZED" && accountApi.hasUserToken()) {
                accountApi.logout()
                settingsRepo.reload()
                r = accountApi.me()
                // A successful second call is marked sessionExpired so the page can tell the
                // stored login was dropped.
                if (r.ok) r.body.put("sessionExpired", true)
            }
            EventBus.push("me_result", MePush(this, requestId, r))
        }
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }

    /**
     * register and login share accountAuth; only the kind string differs.
     */
    @JavascriptInterface
    fun register(paramsJson: String?): String = accountAuth("register", paramsJson)

    @JavascriptInterface
    fun login(paramsJson: String?): String = accountAuth("login", paramsJson)

    /** 退出登录：本地立即清除登录状态，再异步通知服务端吊销刚才的令牌。 */
    @JavascriptInterface
    fun logout(): String = safe("logout") {
        // The token is read before the local logout because logout clears it, and revoking on the
        // server needs the old value. A failed read gives an empty token and skips revoking.
        val token = runCatching { accountApi.userToken() }.getOrDefault("")
        // The local logout and the settings reload each fail independently and are only logged, so
        // the call still reports loggedOut.
        runCatching { accountApi.logout() }.onFailure { FLog.e("清除本地登录令牌失败: ${it.javaClass.simpleName}") }
        runCatching { settingsRepo.reload() }.onFailure { FLog.w("退出后刷新设置缓存失败: ${it.javaClass.simpleName}") }
        // Revoking runs only when a token was found, and it runs in the background; its result is
        // logged and never sent to the page.
        if (token.isNotBlank()) io.execute {
            runCatching {
                val r = accountApi.revoke(token)
                if (!r.ok) FLog.w("服务端吊销令牌失败: ${r.code} ${r.message}")
            }.onFailure { FLog.w("服务端吊销令牌异常: ${it.javaClass.simpleName}") }
        }
        // 登出后再推送一次 me_result，让页面刷新为未登录状态。
        io.execute {
            // A failed me call gives null, which LogoutPush receives in place of a result.
            val me = runCatching { accountApi.me() }.getOrNull()
            EventBus.push("me_result", LogoutPush(me))
        }
        JsonUtil.ok("loggedOut" to true)
    }


    @JavascriptInterface
    fun claimDevice(json: String?): String = runCatching {
        val args = JsonUtil.parse(json) ?: JSONObject()
        val requestId = JsonUtil.str(args, "requestId", "claim-${System.currentTimeMillis()}")
        io.execute {
            val result = accountApi.claim()
            EventBus.push("claim_result", ClaimDevicePush(this, requestId, result))
        }
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }.getOrElse { e ->
        FLog.e("桥方法 claimDevice 异常: ${e::class.java.simpleName}")
        JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e::class.java.simpleName}")
    }

    @JavascriptInterface
    fun summary(json: String?): String {
        // return inside the inline runCatching lambda leaves summary itself, so the early error
        // responses skip getOrElse.
        return runCatching {
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录后再使用")
            }
            val args = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            // lines must be a non-empty JSON array; it is passed to AccountApi as is, without
            // checking each line.
            val lines = args.optJSONArray("lines")
                ?: return JsonUtil.error("BAD_REQUEST", "缺少 lines")
            if (lines.length() == 0) {
                return JsonUtil.error("BAD_REQUEST", "没有可摘要的内容")
            }

            val settings = settingsRepo.current()
            val targetLang = JsonUtil.str(args, "targetLang", settings.targetLang)
            // Clamped instead of refused. Example: 50 becomes 100, 9000 becomes 4000, and an
            // absent value gives 800.
            val maxChars = JsonUtil.int(args, "maxChars", 800).coerceIn(100, 4000)
            val requestId = JsonUtil.str(args, "requestId", "summary-${System.currentTimeMillis()}")

            io.execute {
                val result = accountApi.summary(lines, targetLang, maxChars)
                if (!result.ok) FLog.w("摘要失败: ${result.code} ${result.message}")
                EventBus.push("summary_result", SummaryPush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        }.getOrElse { e ->
            FLog.e("桥方法 summary 异常: ${e::class.java.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e::class.java.simpleName}")
        }
    }

    @JavascriptInterface
    fun translateImage(json: String?): String {
        return runCatching {
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录后再使用")
            }
            val args = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")

            // Checks run in this order: image present, image size, MIME present, MIME allowed,
            // then the languages. The first failing check decides the error.
            val rawImage = JsonUtil.str(args, "imageBase64", "").trim()
            if (rawImage.isBlank()) {
                return JsonUtil.error("BAD_REQUEST", "图片数据为空")
            }
            // Blank can occur here even after the check above, for example
            // "data:image/png;base64," leaves nothing after the comma.
            val imageBase64 = stripDataUrl(rawImage)
            if (imageBase64.isBlank()) {
                return JsonUtil.error("BAD_REQUEST", "图片数据为空")
            }
            if (imageBase64.length > MAX_IMAGE_BASE64_CHARS) {
                return JsonUtil.error("IMAGE_TOO_LARGE", "图片过大，请压缩后重试")
            }

            val rawMime = JsonUtil.str(args, "mime", "").trim().lowercase()
            if (rawMime.isBlank()) {
                return JsonUtil.error("BAD_REQUEST", "缺少图片类型 mime")
            }
            // 轻量归一：image/jpg 当作 image/jpeg。
            val mime = if (rawMime == "image/jpg") "image/jpeg" else rawMime
            if (mime !in ALLOWED_IMAGE_MIMES) {
                return JsonUtil.error("VALIDATION_ERROR", "不支持的图片格式：$rawMime")
            }

            val settings = settingsRepo.current()

            val rawSource = JsonUtil.str(args, "sourceLang", settings.sourceLang)
            // normalize is applied to the raw source; "auto" is kept, and an empty result means
            // the input could not be normalized.
            val sourceLang = if (Langs.normalize(rawSource) == "auto") "auto" else Langs.normalize(rawSource)
            if (sourceLang.isEmpty()) {
                return JsonUtil.error("VALIDATION_ERROR", "源语言无效：$rawSource")
            }
            // "auto" skips the support check; any other source must be a supported language.
            if (sourceLang != "auto" && !Langs.isSupported(sourceLang)) {
                return JsonUtil.error("VALIDATION_ERROR", "不支持的源语言：$rawSource")
            }

            val rawTarget = JsonUtil.str(args, "targetLang", settings.targetLang)
            val targetLang = Langs.normalize(rawTarget)
            // The target has no auto option and must normalize to a supported language.
            if (targetLang.isEmpty() || !Langs.isSupported(targetLang)) {
                return JsonUtil.error("VALIDATION_ERROR", "不支持的目标语言：$rawTarget")
            }
            // Compared after normalization, so two spellings of the same language are caught.
            if (sourceLang == targetLang) {
                return JsonUtil.error("VALIDATION_ERROR", "源语言与目标语言不能相同")
            }

            val requestId = JsonUtil.str(args, "requestId", "img-${System.currentTimeMillis()}")

            io.execute {
                // The requestId is also passed to the server call along with the checked image,
                // MIME and languages.
                val result = accountApi.translateImage(
                    imageBase64, mime, sourceLang, targetLang, requestId
                )
                if (!result.ok) FLog.w("图片翻译失败: ${result.code} ${result.message}")
                EventBus.push("image_translate_result", TranslateImagePush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        }.getOrElse { e ->
            FLog.e("桥方法 translateImage 异常: ${e::class.java.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e::class.java.simpleName}")
        }
    }

    /** 兼容前端可能传入 data:*;base64,XXXX 形式，去掉前缀后再发给后端。 */
    private fun stripDataUrl(raw: String): String {
        // Example: "data:image/png;base64,QUJD" becomes "QUJD". Input without a data: prefix
        // (checked case-insensitively) is only trimmed. A prefix with no comma or nothing after
        // the comma gives an empty string.
        val trimmed = raw.trim()
        if (!trimmed.startsWith("data:", ignoreCase = true)) return trimmed
        val commaIndex = trimmed.indexOf(',')
        if (commaIndex < 0 || commaIndex >= trimmed.length - 1) return ""
        return trimmed.substring(commaIndex + 1).trim()
    }

    @JavascriptInterface
    fun sendVerifyCode(json: String?): String {
        return runCatching {
            val args = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val email = JsonUtil.str(args, "email", "").trim()
            // An absent or blank purpose becomes "register"; only "register" and "reset" are
            // accepted.
            val purpose = JsonUtil.str(args, "purpose", "register").trim().ifBlank { "register" }
            // The email check only requires a non-blank value containing "@".
            if (email.isBlank() || !email.contains("@")) {
                return JsonUtil.error("BAD_REQUEST", "请输入正确的邮箱地址")
            }
            if (purpose != "register" && purpose != "reset") {
                return JsonUtil.error("BAD_REQUEST", "验证码用途不受支持")
            }
            val requestId = JsonUtil.str(args, "requestId", "code-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.sendVerifyCode(email, purpose)
                if (!result.ok) FLog.w("发送验证码失败: ${result.code} ${result.message}")
                EventBus.push("send_code_result", SendVerifyCodePush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        }.getOrElse { e ->
            FLog.e("桥方法 sendVerifyCode 异常: ${e::class.java.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e::class.java.simpleName}")
        }
    }

    @JavascriptInterface
    fun resetPassword(json: String?): String {
        return runCatching {
            val args = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val email = JsonUtil.str(args, "email", "").trim()
            val code = JsonUtil.str(args, "code", "").trim()
            val newPassword = JsonUtil.str(args, "newPassword", "")
            // The code must be exactly six ASCII digits. Example: "12345" and "12a456" are
            // refused, "012345" passes.
            if (email.isBlank() || !email.contains("@") || !code.matches(Regex("^\\d{6}$"))) {
                return JsonUtil.error("BAD_REQUEST", "邮箱或验证码格式不正确")
            }
            // The length is counted on the untrimmed password, so surrounding spaces count toward
            // the 8 characters.
            if (newPassword.length < 8) {
                return JsonUtil.error("VALIDATION_ERROR", "新密码至少 8 位")
            }
            val requestId = JsonUtil.str(args, "requestId", "reset-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.resetPassword(email, code, newPassword)
                if (!result.ok) FLog.w("重置密码失败: ${result.code} ${result.message}")
                EventBus.push("password_reset_result", ResetPasswordPush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        }.getOrElse { e ->
            FLog.e("桥方法 resetPassword 异常: ${e::class.java.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e::class.java.simpleName}")
        }
    }

    // ---------------------------------------------------------------- auth + manage methods --

    /**
     * 列出当前账号的登录会话。
     * 结果通过 EventBus 事件 "auth_sessions_result" 回传。
     *
     * 入参：{ requestId }
     */
    @JavascriptInterface
    fun listAuthSessions(json: String): String {
        return try {
            // The login check comes before parsing here, unlike revokeAuthSession below.
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录")
            }
            // Null is accepted, and then requestId falls back to a timestamped id.
            val params = JsonUtil.parse(json)
            val requestId = JsonUtil.str(params, "requestId", "sessions-" + System.currentTimeMillis())

            io.execute {
                val result = accountApi.listAuthSessions()
                EventBus.push("auth_sessions_result", AuthSessionsPush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 listAuthSessions 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    /**
     * 注销某个登录会话。
     * 结果通过 EventBus 事件 "auth_session_revoke_result" 回传。
     *
     * 入参：{ sessionId, requestId }
     */
    @JavascriptInterface
    fun revokeAuthSession(json: String): String {
        return try {
            // Input is checked before login, so a missing sessionId gives BAD_REQUEST even when
            // logged out.
            val params = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val sessionId = JsonUtil.str(params, "sessionId", "").trim()
            if (sessionId.isBlank()) {
                return JsonUtil.error("BAD_REQUEST", "缺少会话 id")
            }
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录")
            }
            val requestId = JsonUtil.str(params, "requestId", "session-revoke-" + System.currentTimeMillis())

            io.execute {
                val result = accountApi.revokeAuthSession(sessionId)
                EventBus.push("auth_session_revoke_result", RevokeAuthSessionPush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 revokeAuthSession 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    // ---------------------------------------------------------------- accounts --

    /**
     * 注册或登录。异步，结果通过 EventBus 的 "auth_result" 事件回传。
     * 入参：{ email, password, code, requestId }；code 仅注册时需要。
     */
    private fun accountAuth(kind: String, json: String?): String {
        return try {
            // There is no login check; these calls create the login.
            val params = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val email = JsonUtil.str(params, "email", "").trim()
            val password = JsonUtil.str(params, "password", "")
            // The email is trimmed but the password is taken exactly as entered.
            if (email.isBlank() || password.isBlank()) return JsonUtil.error("BAD_REQUEST", "邮箱和密码不能为空")
            val code = JsonUtil.str(params, "code", "").trim()
            // The six-digit code is required only for register; any code sent with login is
            // ignored.
            if (kind == "register" && !code.matches(Regex("^\\d{6}$"))) {
                return JsonUtil.error("BAD_REQUEST", "请输入 6 位邮箱验证码")
            }

            // The default id starts with the kind, such as "login-" followed by the timestamp.
            val requestId = JsonUtil.str(params, "requestId", "$kind-" + System.currentTimeMillis())
            io.execute {
                val result =
                    if (kind == "register") accountApi.register(email, password, code)
                    else accountApi.login(email, password)
                // On success the login is stored first, using the email from the response body and
                // falling back to the one entered, and then settings are reloaded so later reads
                // see the new login.
                if (result.ok) {
                    // 保存登录态后，再调用一次领取，成功时用其剩余分钟数
                    accountApi.saveLogin(result.body.optString("token", ""), result.body.optString("email", email))
                    settingsRepo.reload()
                    // The claim runs with the new login. On success its minutesLeft replaces the
                    // login's value. Example: login body 30 and claim body 45 gives 45; a claim
                    // body without the field keeps 30; a failed claim leaves the body unchanged.
                    val claim = accountApi.claim()
                    if (claim.ok) result.body.put("minutesLeft", claim.body.optInt("minutesLeft", result.body.optInt("minutesLeft", 0)))
                } else {
                    FLog.w("$kind 失败: ${result.code} ${result.message}")
                }
                // Sent for success and failure alike; on success the body includes the merged
                // minutesLeft.
                EventBus.push("auth_result", AccountAuthPush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 $kind 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    /**
     * 打开外部链接（仅 http/https）。
     * 入参：{ url }
     */
    @JavascriptInterface
    fun openUrl(json: String): String {
        return try {
            val params = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val url = JsonUtil.str(params, "url", "").trim()
            if (url.isBlank()) return JsonUtil.error("BAD_REQUEST", "网址为空")
            // The scheme check is case-insensitive, but the host receives the URL in its original
            // case.
            val lower = url.lowercase()
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                return JsonUtil.error("BAD_URL", "只支持 http/https 链接")
            }
            host.openUrl(url)
            JsonUtil.ok("opened" to true)
        } catch (t: Throwable) {
            FLog.e("桥方法 openUrl 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    /**
     * 修改登录密码。异步，结果通过 EventBus 的 "change_password_result" 事件回传。
     * 入参：{ oldPassword, newPassword, requestId }
     */
    @JavascriptInterface
    fun changePassword(json: String): String {
        return try {
            val params = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val oldPassword = JsonUtil.str(params, "oldPassword", "")
            val newPassword = JsonUtil.str(params, "newPassword", "")
            // Checks run in this order: both fields present, new password at least 8 characters,
            // then logged in.
            if (oldPassword.isBlank() || newPassword.isBlank()) return JsonUtil.error("BAD_REQUEST", "密码不能为空")
            if (newPassword.length < 8) return JsonUtil.error("VALIDATION_ERROR", "新密码至少 8 位")
            if (!accountApi.hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录")
            val requestId = JsonUtil.str(params, "requestId", "pwd-" + System.currentTimeMillis())
            io.execute {
                val r = accountApi.changePassword(oldPassword, newPassword)
                if (!r.ok) FLog.w("修改密码失败: ${r.code} ${r.message}")
                EventBus.push("change_password_result", ChangePasswordPush(this, requestId, r))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 changePassword 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    // ---------------------------------------------------------------- admin --

    /**
     * 管理员端：生成兑换码（每条指定分钟数）。异步，结果通过 EventBus 的 "admin_codes_result" 事件回传。
     * 入参：{ minutes, count, note, requestId }
     *   - minutes: 1~100000 整数
     *   - count:   1~100
     *   - note:    备注
     */
    @JavascriptInterface
    fun adminGenerateCodes(json: String): String {
        return try {
            val params = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val minutes = JsonUtil.int(params, "minutes", 0)
            val count = JsonUtil.int(params, "count", 0)
            val note = JsonUtil.str(params, "note", "")
            // Both values must fall in range; values outside it are refused, not clamped.
            if (minutes !in 1..100000) return JsonUtil.error("VALIDATION_ERROR", "分钟数需为 1–100000 的整数")
            if (count !in 1..100) return JsonUtil.error("VALIDATION_ERROR", "一次最多提取 100 个兑换码")
            // Only the presence of a token is checked here; the outcome of the server call,
            // including any auth error, comes back in the event.
            if (!accountApi.hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录管理员账号")
            val requestId = JsonUtil.str(params, "requestId", "codes-" + System.currentTimeMillis())

            io.execute {
                val r = accountApi.adminGenerateCodes(minutes, count, note)
                if (!r.ok) FLog.w("生成兑换码失败: ${r.code} ${r.message}")
                EventBus.push("admin_codes_result", AdminGenerateCodesPush(this, requestId, r))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 adminGenerateCodes 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    /**
     * 获取购买链接。异步，结果通过 EventBus 的 "purchase_url_result" 事件回传。
     * 入参：{ requestId }
     */
    @JavascriptInterface
    fun getPurchaseUrl(json: String): String {
        return try {
            // No login check and no required fields; null or malformed JSON counts as empty.
            val params = JsonUtil.parse(json) ?: JSONObject()
            val requestId = JsonUtil.str(params, "requestId", "url-" + System.currentTimeMillis())
            io.execute {
                val r = accountApi.purchaseUrl()
                EventBus.push("purchase_url_result", PurchaseUrlPush(this, requestId, r))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 getPurchaseUrl 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    /**
     * 管理员端：分页获取用户列表。异步，结果通过 EventBus 的 "admin_users_result" 事件回传。
     * 入参：{ offset, limit, query, sort, requestId }；offset 不小于 0，limit 限制在 1~100。
     */
    @JavascriptInterface
    fun adminListUsers(json: String): String {
        return try {
            val params = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            // Clamped instead of refused. Example: offset -5 becomes 0, and limit 0 becomes 1
            // while 500 becomes 100.
            val offset = JsonUtil.int(params, "offset", 0).coerceAtLeast(0)
            val limit = JsonUtil.int(params, "limit", 50).coerceIn(1, 100)
            val query = JsonUtil.str(params, "query", "").trim()
            val sort = JsonUtil.str(params, "sort", "").trim()
            if (!accountApi.hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录管理员账号")
            val requestId = JsonUtil.str(params, "requestId", "users-" + System.currentTimeMillis())
            io.execute {
                val r = accountApi.adminListUsers(offset, limit, query, sort)
                if (!r.ok) FLog.w("获取用户列表失败: ${r.code} ${r.message}")
                EventBus.push("admin_users_result", AdminListUsersPush(this, requestId, r))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (t: Throwable) {
            FLog.e("桥方法 adminListUsers 异常: ${t.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：" + (t.message ?: t.javaClass.simpleName))
        }
    }

    // Background job behind adminPaymentAnomalies: loads the anomaly list and reports it to the page.
    private fun adminPaymentAnomaliesJob(
        bridge: FanyiNativeBridge,
        limit: Int,
        requestId: String
    ) {
        // Uses the bridge passed in; adminPaymentAnomalies passes this, so it is the same
        // AccountApi instance.
        val result = bridge.accountApi.adminPaymentAnomalies(limit)
        if (!result.ok) FLog.w("支付异常列表失败: ${result.code} ${result.message}")
        EventBus.push("admin_payment_anomalies_result", AdminPaymentAnomaliesPush(bridge, requestId, result))
    }

    @JavascriptInterface
    fun adminSetPurchaseUrl(json: String): String {
        return try {
            val o = JsonUtil.parse(json) ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            val url = JsonUtil.str(o, "url", "").trim()
            // An empty URL passes this check and is sent as is. Any non-empty value needs an http
            // or https scheme, compared in lowercase.
            if (url.isNotEmpty() && !url.lowercase().startsWith("http://") && !url.lowercase().startsWith("https://")) {
                return JsonUtil.error("VALIDATION_ERROR", "购买网址必须是 http/https 链接")
            }
            if (!accountApi.hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录管理员账号")
            val requestId = JsonUtil.str(o, "requestId", "seturl-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.adminSetPurchaseUrl(url)
                if (!result.ok) FLog.w("设置购买网址失败: ${result.code} ${result.message}")
                EventBus.push("admin_set_url_result", AdminSetPurchaseUrlPush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 adminSetPurchaseUrl 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun paymentConfig(json: String): String {
        return try {
            // The login check comes before parsing, so a logged-out page gets UNAUTHORIZED
            // whatever it sends.
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录后充值")
            }
            val o = JsonUtil.parse(json) ?: JSONObject()
            val requestId = JsonUtil.str(o, "requestId", "paycfg-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.paymentConfig()
                if (!result.ok) FLog.w("支付配置失败: ${result.code} ${result.message}")
                EventBus.push("payment_config_result", PaymentConfigPush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 paymentConfig 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun createPaymentOrder(json: String): String {
        return try {
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录后充值")
            }
            val o = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            // The package id is trimmed and must be 1 to 64 characters long.
            val pkg = JsonUtil.str(o, "packageId", "").trim()
            if (pkg.isEmpty()) return JsonUtil.error("BAD_REQUEST", "请选择充值套餐")
            if (pkg.length > 64) return JsonUtil.error("BAD_REQUEST", "充值套餐参数无效")
            // The method is lowercased; an absent or blank value falls back to the default
            // literal.
            val method = JsonUtil.str(o, "method", "alipay").trim().lowercase()
                .ifEmpty { "alipay" }
            val requestId = JsonUtil.str(o, "requestId", "payorder-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.createPaymentOrder(pkg, method)
                if (!result.ok) FLog.w("创建支付订单失败: ${result.code} ${result.message}")
                EventBus.push("payment_order_result", CreatePaymentOrderPush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 createPaymentOrder 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun queryPaymentOrder(json: String): String {
        return try {
            if (!accountApi.hasUserToken()) {
                return JsonUtil.error("UNAUTHORIZED", "请先登录后充值")
            }
            val o = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            // The order id is trimmed and must be 1 to 128 characters long.
            val orderId = JsonUtil.str(o, "orderId", "").trim()
            if (orderId.isEmpty()) return JsonUtil.error("BAD_REQUEST", "缺少订单号")
            if (orderId.length > 128) return JsonUtil.error("BAD_REQUEST", "订单号无效")
            val requestId = JsonUtil.str(o, "requestId", "payq-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.queryPaymentOrder(orderId)
                if (!result.ok) FLog.w("查询支付订单失败: ${result.code} ${result.message}")
                EventBus.push("payment_order_status_result", PaymentOrderPush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 queryPaymentOrder 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun adminPaymentOrders(json: String): String {
        return try {
            if (!accountApi.hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录管理员账号")
            val o = JsonUtil.parse(json) ?: JSONObject()
            // An empty status or query is passed through as empty; the page sends the search text
            // under the key "q".
            val status = JsonUtil.str(o, "status", "").trim().lowercase()
            val offset = JsonUtil.int(o, "offset", 0).coerceAtLeast(0)
            val limit = JsonUtil.int(o, "limit", 50).coerceIn(1, 100)
            val query = JsonUtil.str(o, "q", "").trim()
            val requestId = JsonUtil.str(o, "requestId", "adm-payorders-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.adminPaymentOrders(status, offset, limit, query)
                if (!result.ok) FLog.w("管理员支付订单列表失败: ${result.code} ${result.message}")
                EventBus.push("admin_payment_orders_result", AdminPaymentOrdersPush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 adminPaymentOrders 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun adminPaymentOrderDetail(json: String): String {
        return try {
            if (!accountApi.hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录管理员账号")
            val o = JsonUtil.parse(json)
                ?: return JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
            // The order number has the same 1 to 128 character rule as queryPaymentOrder.
            val orderNo = JsonUtil.str(o, "orderNo", "").trim()
            if (orderNo.isEmpty()) return JsonUtil.error("BAD_REQUEST", "缺少订单号")
            if (orderNo.length > 128) return JsonUtil.error("BAD_REQUEST", "订单号无效")
            val requestId =
                JsonUtil.str(o, "requestId", "adm-payorder-${System.currentTimeMillis()}")
            io.execute {
                val result = accountApi.adminPaymentOrderDetail(orderNo)
                if (!result.ok) FLog.w("管理员支付订单详情失败: ${result.code} ${result.message}")
                EventBus.push("admin_payment_order_detail_result", AdminPaymentOrderDetailPush(this, requestId, result))
            }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 adminPaymentOrderDetail 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    @JavascriptInterface
    fun adminPaymentAnomalies(json: String): String {
        return try {
            if (!accountApi.hasUserToken()) return JsonUtil.error("UNAUTHORIZED", "请先登录管理员账号")
            val o = JsonUtil.parse(json) ?: JSONObject()
            // The upper bound here is 200, while the other admin lists stop at 100.
            val limit = JsonUtil.int(o, "limit", 50).coerceIn(1, 200)
            val requestId = JsonUtil.str(o, "requestId", "adm-payanom-${System.currentTimeMillis()}")
            // The job reads its AccountApi through the bridge passed in, which is this one.
            io.execute { adminPaymentAnomaliesJob(this, limit, requestId) }
            JsonUtil.ok("pending" to true, "requestId" to requestId)
        } catch (e: Throwable) {
            FLog.e("桥方法 adminPaymentAnomalies 异常: ${e.javaClass.simpleName}")
            JsonUtil.error("INTERNAL", "原生调用失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * 释放资源：释放播放器并关闭后台线程池。
     */
    fun release() {
        // Each step has its own runCatching, so a player failure cannot skip the pool shutdown.
        runCatching { player.release() }
        // shutdownNow interrupts running tasks and drops queued ones, so their result events are
        // never pushed.
        runCatching { io.shutdownNow() }
    }

    // ---- helpers ------------------------------------------------------------

    private fun appName(): String = "易译"
    /**
     * Always "cloud"; startSession and translateText both take their mode from here.
     */
    private fun normalMode(): String = "cloud"

    /**
     * checkUpdate：后台检查更新，结果经 EventBus 推送 `update_info`：
     * `{requestId, ok, hasUpdate, currentVersionCode, currentVersionName, versionCode, versionName,
     * changelog, sizeBytes, sha256, apkUrl}`，失败时带 `error`。
     *
     * 未登录时直接返回 UNAUTHORIZED。
     */
    @JavascriptInterface
    fun checkUpdate(json: String?): String = safe("checkUpdate") {
        // The login check comes before parsing.
        if (!accountApi.hasUserToken()) {
            return@safe JsonUtil.error("UNAUTHORIZED", "请先登录")
        }
        val params = JsonUtil.parse(json) ?: JSONObject()
        val requestId = JsonUtil.str(params, "requestId", "upd-${System.currentTimeMillis()}")
        io.execute {
            val result = updateManager.check()
            // The event is built by hand here, not with putApiOutcome, because it adds
            // current-version fields and hasUpdate.
            val event = JSONObject().put("requestId", requestId)
            if (result.ok && result.info != null) {
                event.put("ok", true)
                event.put("currentVersionCode", UpdateManager.CURRENT_VERSION_CODE)
                event.put("currentVersionName", "1.0.25")
                val info = result.info
                // Only these keys are copied, and only when they are present and not JSON null.
                for (k in listOf("versionCode", "versionName", "changelog", "sizeBytes", "sha256", "apkUrl")) {
                    if (info.has(k) && !info.isNull(k)) event.put(k, info.get(k))
                }
                // hasUpdate is true only when the remote versionCode is strictly greater. A
                // missing code reads as 0 and gives false.
                val hasUpdate = info.optInt("versionCode", 0) > UpdateManager.CURRENT_VERSION_CODE
                event.put("hasUpdate", hasUpdate)
            } else {
                event.put("ok", false)
                event.put("error", JSONObject()
                    .put("code", result.code.ifBlank { "UPDATE_CHECK_FAILED" })
                    .put("message", result.message.ifBlank { "检查更新失败" }))
            }
            // Both the success and failure shapes are sent under the same event name.
            EventBus.push("update_info", CheckUpdatePayloadPush(event))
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
        if (!accountApi.hasUserToken()) {
            return@safe JsonUtil.error("UNAUTHORIZED", "请先登录")
        }
        val params = JsonUtil.parse(json) ?: JSONObject()
        val requestId = JsonUtil.str(params, "requestId", "upd-install-${System.currentTimeMillis()}")
        io.execute {
            // The update is checked again in the background, so only server data is trusted, not
            // anything the page passes in.
            val check = updateManager.check()
            val info = check.info
            if (!check.ok || info == null) {
                pushDownloadResult(requestId, false, check.code.ifBlank { "UPDATE_CHECK_FAILED" },
                    check.message.ifBlank { "检查更新失败" })
                return@execute
            }
            // The same or an older version ends here as ALREADY_LATEST, matching the
            // strictly-greater rule in checkUpdate.
            if (info.optInt("versionCode", 0) <= UpdateManager.CURRENT_VERSION_CODE) {
                pushDownloadResult(requestId, false, "ALREADY_LATEST", "已是最新版本")
                return@execute
            }
            // Without install permission the system settings page is opened and the flow stops;
            // the user has to start it again after returning.
            if (!updateManager.canInstall()) {
                updateManager.openInstallPermissionSettings()
                pushDownloadResult(requestId, false, "NEED_INSTALL_PERMISSION",
                    "请先在系统设置中允许安装未知应用，然后重新点击更新")
                return@execute
            }
            // The listener carries the requestId so progress events can be matched to this
            // request.
            val download = updateManager.download(info, DownloadProgressListener(requestId))
            val file = download.file
            if (!download.ok || file == null) {
                pushDownloadResult(requestId, false, download.code.ifBlank { "DOWNLOAD_FAILED" },
                    download.message.ifBlank { "下载安装包失败" })
                return@execute
            }
            // Only the installer launch is posted to the main looper; the check and download stay
            // on the io thread.
            Handler(Looper.getMainLooper()).post { installUpdate(file, requestId) }
        }
        JsonUtil.ok("pending" to true, "requestId" to requestId)
    }

    /**
     * Uses the EventBus overload that takes a block to fill the event JSON. A success carries only
     * requestId and ok, and a failure also carries error.
     */
    private fun pushDownloadResult(requestId: String, ok: Boolean, code: String = "", message: String = "") {
        EventBus.push("update_download_result") {
            put("requestId", requestId)
            put("ok", ok)
            if (!ok) put("error", JSONObject().put("code", code).put("message", message))
        }
    }

    private fun installUpdate(file: File, requestId: String) {
        try {
            // Success is pushed once install() returns, which means the installer was started, not
            // that installation has finished.
            updateManager.install(file)
            pushDownloadResult(requestId, true)
        } catch (t: Throwable) {
            FLog.w("拉起安装器失败: ${t.javaClass.simpleName}")
            pushDownloadResult(requestId, false, "INSTALL_FAILED",
                "无法拉起安装器：${t.message ?: t.javaClass.simpleName}")
        }
    }

    /** 把一次 AccountApi 调用结果写进事件 JSON：成功时展开响应体字段，失败时写 error。 */
    fun putApiOutcome(json: JSONObject, requestId: String, r: AccountApi.Result): Unit = with(json) {
        // Spreads a result into an event. Example: body {"ok":true,"minutesLeft":30} with r.ok
        // true gives {requestId, ok:true, minutesLeft:30}. The body's own "ok" key is skipped so
        // r.ok decides it; a failure writes only error.
        put("requestId", requestId)
        put("ok", r.ok)
        if (r.ok) {
            for (k in r.body.keys()) if (k != "ok") put(k, r.body.get(k))
        } else {
            put("error", JSONObject().put("code", r.code).put("message", r.message))
        }
    }

    /**
     * setKeepScreenOn：开关屏幕常亮，参数 `{on}`（默认 true）。
     */
    @JavascriptInterface
    fun setKeepScreenOn(json: String?): String = safe("setKeepScreenOn") {
        // Missing or malformed JSON, or an absent on field, turns the screen-on setting on.
        val on = JsonUtil.bool(JsonUtil.parse(json), "on", true)
        host.setKeepScreenOn(on)
        JsonUtil.ok("keepScreenOn" to on)
    }

    /**
     * requestRecordPermission：请求系统麦克风权限。
     */
    @JavascriptInterface
    fun requestRecordPermission(): String = safe("requestRecordPermission") {
        // Only starts the request; the grant result is not returned by this call.
        host.requestRecordPermission()
        JsonUtil.ok("requested" to true)
    }

    /**
     * requestNotificationPermission：请求系统通知权限。
     */
    @JavascriptInterface
    fun requestNotificationPermission(): String = safe("requestNotificationPermission") {
        // Like requestRecordPermission, it only reports that the request was made.
        host.requestNotificationPermission()
        JsonUtil.ok("requested" to true)
    }

    /**
     * setStarred：设置字幕行的星标。参数 `{recordId, seq, starred}` → 返回 `{ok, starred}`。
     */
    @JavascriptInterface
    fun setStarred(json: String?): String = safe("setStarred") {
        val params = JsonUtil.parse(json)
            ?: return@safe JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        // recordId must be above 0 and seq at least 0, so the first line, seq 0, is valid. starred
        // defaults to true when absent.
        val recordId = JsonUtil.long(params, "recordId", -1)
        val seq = JsonUtil.int(params, "seq", -1)
        val starred = JsonUtil.bool(params, "starred", true)
        if (recordId <= 0 || seq < 0) {
            return@safe JsonUtil.error("BAD_REQUEST", "缺少记录 id 或行号")
        }
        // false from the repository means no line matched that record id and seq.
        if (!history.setStarred(recordId, seq, starred)) {
            return@safe JsonUtil.error("NOT_FOUND", "字幕行不存在")
        }
        JsonUtil.ok("starred" to starred)
    }
}
