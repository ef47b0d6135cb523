package com.altetix.translator.bridge

import android.content.Context
import android.os.Build
import android.webkit.JavascriptInterface
import com.altetix.translator.audio.RecordingPlayer
import com.altetix.translator.audio.SystemAudioPermission
import com.altetix.translator.audio.WavReader
import com.altetix.translator.data.HistoryRepository
import com.altetix.translator.session.SessionController
import com.altetix.translator.settings.Settings
import com.altetix.translator.settings.SettingsRepository
import com.altetix.translator.util.FLog
import com.altetix.translator.util.JsonUtil
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class FanyiNativeBridge(
    private val context: Context,
    private val host: Host
) {
    private val appContext = context.applicationContext
    /**
     * Three daemon threads share one name, so pending work never keeps the process alive on exit.
     */
    private val io: ExecutorService = Executors.newFixedThreadPool(3) { runnable -> Thread(runnable, "fanyi-bridge-io").apply { isDaemon = true } }
    private val history by lazy { HistoryRepository(appContext) }
    private val player by lazy { RecordingPlayer(appContext) }
    private val settingsRepo by lazy { SettingsRepository.get(appContext) }
    private val accountApi by lazy { AccountApi(appContext) }
    private val updateManager by lazy { UpdateManager(appContext) }

    interface Host {
        fun currentAudioSource(): String
        fun isActivityVisible(): Boolean
        fun isInPipMode(): Boolean
        fun enterPip(): String
        fun setKeepScreenOn(on: Boolean)
        fun openUrl(url: String)
        fun requestRecordPermission()
        fun requestSystemAudioCapture()
        fun requestNotificationPermission()
        fun shareFile(file: File, mimeType: String, chooserTitle: String): Boolean = false
    }

    private companion object {
        const val MAX_IMAGE_BASE64_CHARS = 12582912
        val ALLOWED_IMAGE_MIMES = setOf("image/jpeg", "image/png", "image/webp", "image/bmp", "image/tiff")
    }

    // Runs a bridge call and turns any failure into an INTERNAL error response.
    private inline fun safe(method: String, block: () -> String): String = try {
        // Throwable is caught, not just Exception, so even errors reach the page as an INTERNAL
        // JSON reply instead of escaping to the WebView.
        block()
    } catch (e: Throwable) {
        FLog.e("桥方法 $method 异常: ${e.javaClass.simpleName}")
        JsonUtil.error("INTERNAL", "原生调用失败：" + (e.message ?: e.javaClass.simpleName))
    }

    @JavascriptInterface
    fun appInfo(): String = safe("appInfo") {
        JsonUtil.ok(
            "versionName" to "1.0.25",
            "versionCode" to 26,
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
        val json = settingsRepo.currentJson()
        // The token is masked on the object before it is returned, so the raw token never reaches
        // the page.
        SettingsRepository.maskToken(json)
        // The settings are returned twice, nested under "settings" and copied flat at the top
        // level, so callers reading either shape see the same masked values.
        JSONObject().put("ok", true).put("settings", json).apply {
            json.keys().forEach { key -> put(key, json.get(key)) }
        }.toString()
    }

    @JavascriptInterface
    fun saveSettings(json: String?): String = safe("saveSettings") {
        val body = JsonUtil.parse(json) ?: return@safe JsonUtil.error("BAD_REQUEST", "设置参数不是合法 JSON")
        // The copy drops server URL and token fields so a page script can never change the backend
        // or the stored credential through this call; only these four keys are removed.
        val safeBody = JSONObject(body.toString()).apply {
            remove("serverBaseUrl")
            remove("token")
            remove("clearToken")
            remove("hasToken")
        }
        val saved = settingsRepo.save(safeBody).toJsonObject()
        SettingsRepository.maskToken(saved)
        JsonUtil.ok("settings" to saved)
    }

    @JavascriptInterface
    fun startSession(json: String?): String = safe("startSession") {
        // No session starts without a signed-in user; this check runs before the body is even
        // parsed.
        if (!accountApi.hasUserToken()) return@safe JsonUtil.error("UNAUTHORIZED", "请先登录后再使用")
        // A missing or malformed body is treated as empty, so every field falls back to saved
        // settings.
        val body = JsonUtil.parse(json) ?: JSONObject()
        val settings = settingsRepo.current()
        val backend = normalMode()
        // Any source other than "system" or "debug" falls back to the microphone; "debug" is
        // refused outright and ends the call.
        val audioSource = JsonUtil.str(body, "audioSource", settings.audioSource).lowercase(Locale.ROOT).let {
            when (it) {
                "system" -> "system"
                "debug" -> return@safe JsonUtil.error("DEBUG_ONLY", "仅调试构建可用")
                else -> "mic"
            }
        }
        val chatMode = JsonUtil.str(body, "chatMode", "").lowercase(Locale.ROOT)
        val auto = chatMode == "auto"
        val src = if (auto) "auto" else JsonUtil.str(body, "sourceLang", settings.sourceLang)
        // In auto chat mode the fallback is the body's own targetLang or "auto", never the saved
        // target language, so the same-language check below is skipped for auto.
        val tgt = JsonUtil.str(body, "targetLang", if (auto) JsonUtil.str(body, "targetLang", "auto") else settings.targetLang)
        // Only fixed language pairs are checked, because auto mode sets the source to "auto".
        if (!auto && src == tgt) return@safe JsonUtil.error("BAD_REQUEST", "源语言与目标语言不能相同")
        val folder = JsonUtil.str(body, "folder", "未分类")
        val autoSave = JsonUtil.bool(body, "autoSave", settings.autoSave)
        val tts = JsonUtil.bool(body, "tts", settings.autoSpeak)
        // The record type defaults to the resolved audio source, so "system" audio is recorded as
        // "system" unless the body says otherwise.
        val recordType = JsonUtil.str(body, "recordType", if (audioSource == "system") "system" else "mic")
        val translationMode = Settings.normalizeTranslationMode(JsonUtil.str(body, "translationMode", settings.translationMode))
        // System audio needs a capture grant first; the call asks the host for it and still
        // answers ok with needsSystemAudioPermission, so the page must start the session again
        // once permission is granted.
        if (audioSource == "system" && !SystemAudioPermission.hasPermission()) {
            host.requestSystemAudioCapture()
            return@safe JsonUtil.ok(
                "needsSystemAudioPermission" to true,
                "message" to "已请求系统声音授权，授权后请重新开始"
            )
        }
        val cfg = SessionController.StartConfig(
            backend = backend,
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
        SessionController.start(cfg).toString()
    }

    @JavascriptInterface
    fun retranslate(json: String?): String = safe("retranslate") {
        val body = JsonUtil.parse(json) ?: return@safe JsonUtil.error("BAD_REQUEST", "参数不是合法 JSON")
        val lineId = JsonUtil.str(body, "lineId", "")
        // A blank or whitespace-only lineId is rejected before the controller is called.
        if (lineId.isBlank()) return@safe JsonUtil.error("BAD_REQUEST", "缺少 lineId")
        SessionController.retranslate(lineId).toString()
    }

    @JavascriptInterface
    fun debugFeedWav(json: String?): String = JsonUtil.error("DEBUG_ONLY", "仅调试构建可用")

    private fun feedDebugPcm(pcm: WavReader.Pcm, realtime: Boolean) {
        try {
            // Failures are only logged, since this runs off the bridge call and nothing could
            // receive an error response.
            val fed = SessionController.debugFeedPcm(pcm.pcm, realtime)
            SessionController.debugFlush()
            FLog.d("debugFeedWav 注入完成 fed=$fed/${pcm.pcm.size} 字节，已 flush")
        } catch (e: Throwable) {
            FLog.e("debugFeedWav 注入异常: ${e.javaClass.simpleName}")
        }
    }

    // Accepts a readable absolute path, otherwise looks the file name up in app and download directories.
    private fun resolveDebugWav(pathOrName: String): Pair<File, Boolean>? {
        val trimmed = pathOrName.trim()
        if (trimmed.isEmpty()) return null
        val file = File(trimmed)
        // An absolute readable path is used as given and flagged false; names found by lookup are
        // flagged true.
        if (file.isAbsolute && file.isFile && file.canRead()) return file to false
        val name = file.name
        if (name.isEmpty()) return null
        // Directories are tried in this order and the first readable file wins;
        // getExternalFilesDir may return null and is then skipped.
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
        SessionController.pause().toString()
    }

    @JavascriptInterface
    fun resumeSession(): String = safe("resumeSession") {
        SessionController.resume().toString()
    }

    @JavascriptInterface
    fun stopSession(): String = safe("stopSession") {
        SessionController.stop().toString()
    }

}
