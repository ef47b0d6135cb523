/*
 * Runs at most one cloud recording-and-translation session per process, moving it through the
 * Phase states from start to stop. start claims the session under lock, validates settings and
 * permissions, and launches the foreground service; beginEngines then builds the capture source,
 * the cloud translator and the streaming ASR on the single worker thread. Captured PCM flows
 * through feedPcm, and is held in preRoll until the ASR reports ready. ASR results pass through
 * the handle* methods, which merge them into subtitles, optionally queue extra translation jobs,
 * and push events on EventBus. stopInternal (or shutdown when the process exits) flushes the ASR,
 * waits briefly for last results, saves the lines to history and resets every per-session field to
 * its idle value.
 */
package com.altetix.translator.session

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.altetix.translator.audio.AudioFocusManager
import com.altetix.translator.audio.CaptureSource
import com.altetix.translator.audio.DebugSilentCaptureSource
import com.altetix.translator.audio.MicCaptureSource
import com.altetix.translator.audio.SystemAudioCaptureSource
import com.altetix.translator.audio.SystemAudioPermission
import com.altetix.translator.bridge.EventBus
import com.altetix.translator.data.HistoryOwner
import com.altetix.translator.data.HistoryRepository
import com.altetix.translator.data.Line
import com.altetix.translator.data.SpeakerLabels
import com.altetix.translator.engine.AsrLineLangs
import com.altetix.translator.engine.AsrTranslation
import com.altetix.translator.engine.AsrTranslationMeta
import com.altetix.translator.engine.EngineError
import com.altetix.translator.engine.EngineModule
import com.altetix.translator.engine.PrepResult
import com.altetix.translator.engine.StreamingAsr
import com.altetix.translator.engine.StreamingAsrListener
import com.altetix.translator.engine.TranslateOutcome
import com.altetix.translator.engine.Translator
import com.altetix.translator.engine.util.Langs
import com.altetix.translator.service.RecordingService
import com.altetix.translator.settings.DeviceIdentity
import com.altetix.translator.settings.Settings
import com.altetix.translator.settings.SettingsRepository
import com.altetix.translator.util.FLog
import com.altetix.translator.util.JsonUtil
import com.altetix.translator.util.TimeFmt
import java.io.File
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * 录音会话内核（进程级单例）。
 *
 * 持有：状态机、ASR + 翻译流水线、字幕缓存、保存历史。
 * 前台服务经 [onServiceUpdate] 跟随本类状态。
 *
 * 线程模型：ASR/翻译回调统一丢进单线程 [worker] 串行处理；翻译在独立线程执行。
 */
object SessionController {

    private const val TAG = "Session"
    /**
     * Sentinel that validate returns in place of an error JSON string; start compares against it
     * by equality and answers with status waiting_permission instead of an error, leaving phase at
     * WAITING_PERMISSION for onPermissionResult to continue.
     */
    private const val WAITING_PERMISSION_MARKER = "__WAITING_PERMISSION__"
    /** 调试注入时每次写入的 PCM 字节数。 */
    private const val FEED_CHUNK_BYTES = 1280

    /** 会话阶段。 */
    enum class Phase { IDLE, WAITING_PERMISSION, CONNECTING, RUNNING, PAUSED, STOPPING }

    /** [start] 的入参。 */
    data class StartConfig(
        val audioSource: String,        // mic | system | debug
        val mode: String,
        val sourceLang: String,
        val targetLang: String,
        val folder: String,
        val autoSave: Boolean,
        val tts: Boolean,
        val recordType: String,
        val chatMode: String = "",      // auto 表示按行自动识别语言
        val translationMode: String = "one_way"  // one_way | two_way
    )

    /**
     * Throws IllegalStateException through error() until init has stored a context, so settings(),
     * history() and every service call depend on init having run first.
     */
    private val appContext: Context
        get() = initContext ?: error("SessionController 未初始化")
    @Volatile private var initContext: Context? = null

    @Volatile private var settingsRepo: SettingsRepository? = null
    /** 会话启动时的历史记录归属。 */
    @Volatile private var sessionHistoryOwner: String? = null
    /**
     * Builds a new repository on each call, bound to the owner captured when the session started;
     * the fallback to the current owner applies only when no owner is held, as between sessions. A
     * session's recording file and saved record therefore stay with the account that started it.
     */
    private fun history(): HistoryRepository =
        HistoryRepository(appContext, sessionHistoryOwner ?: HistoryOwner.current(appContext))
    /** 会话启动时设定：是否在结束后保留录音文件。 */
    @Volatile private var persistAudioOnStop: Boolean = true

    // ---------------- 初始化 ----------------

    fun init(context: Context) {
        // Clearing the owner here means a repeated init never carries a previous session's owner
        // into history().
        initContext = context.applicationContext
        sessionHistoryOwner = null
        settingsRepo = SettingsRepository.get(context.applicationContext)
        // Every settings change is moved onto the worker before it is handled; a registration
        // failure is only logged, so init still goes on to initialise TtsManager.
        runCatching { settingsRepo?.registerListener { s -> worker.execute { initSettingsListener(s) } } }
            .onFailure { FLog.w("注册设置监听失败: ${it.javaClass.simpleName}") }
        TtsManager.init(context.applicationContext)
    }

    // ---------------- 内部线程与状态 ----------------

    /** 状态变更在此单线程执行。 */
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "fanyi-session").apply { isDaemon = true }
    }
    /**
     * Main-thread handler used for UI callbacks, keep-screen-on changes, the silence check and the
     * session timer.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards start's IDLE check, stopInternal's move to STOPPING, and the reads and marking of
     * subtitles in stopInternal, persistKilledSession and snapshot.
     */
    private val lock = Any()

    /**
     * Volatile because capture, translation, main and worker threads all read it; many writes
     * happen outside lock, so only the start and stop transitions are atomic check-and-set.
     */
    @Volatile internal var phase: Phase = Phase.IDLE
    @Volatile private var config: StartConfig? = null
    /**
     * Set in start as "s-" plus the first 8 characters of a random UUID; reset to empty on stop,
     * failure and shutdown.
     */
    @Volatile internal var sessionId: String = ""
    /** 每次会话一个 ID，重建 ASR 会话时复用。 */
    @Volatile private var billingSessionId: String = ""
    /** 最近一次 error 事件的 code，供调试查询。 */
    @Volatile private var lastErrorCode: String = ""
    /**
     * Nullable because pushError stores the message as given, which may be null.
     */
    @Volatile private var lastErrorMessage: String? = ""

    // 录音/计时
    @Volatile private var capture: CaptureSource? = null
    /**
     * File handed to the mic or system capture source; null for the debug source and after stop or
     * shutdown.
     */
    private var recordFile: File? = null
    /** 最近一次停止拾音后的本地文件，供保存历史复用。 */
    private var stoppedCaptureFile: File? = null
    /**
     * Elapsed recording time equals accumulatedMs plus the current segment while RUNNING. Example:
     * 10 s running, a pause, then 5 s running gives accumulatedMs 10000 plus about 5000 from
     * segmentStartedAt.
     */
    private var accumulatedMs = 0L          // 暂停前累计
    private var segmentStartedAt = 0L       // 本段开始的 wall 时间
    private var timerRunnable: Runnable? = null
    private var levelRunnable: Runnable? = null

    // ASR + 翻译
    @Volatile private var asr: StreamingAsr? = null
    @Volatile internal var translator: Translator? = null
    /**
     * Written and read inside synchronized(preRoll) by feedPcm and the ready branch of
     * handleAsrStatus, so audio is buffered or sent according to one consistent value.
     */
    private var asrReady = false
    /** 云端流错误后正在重连：snapshot 应显示「重连中」。 */
    private var cloudReconnecting = false
    @Volatile private var translationEnabled = false
    @Volatile private var translationMeta: AsrTranslationMeta? = null
    /**
     * Per-line subtitle state for the current session; cleared at start, stop and shutdown, and
     * trimmed once it grows beyond 600 lines.
     */
    private val subtitles = RealtimeSubtitleMerger()
    /** 云端实时翻译先于 final 到达时暂存，等待 final 合并。 */
    private val pendingRealtimeTranslations = LinkedHashMap<String, AsrTranslation>()
    /** 每行的实际源/目标语言，final 到达后消费。 */
    private val pendingLineLangs = LinkedHashMap<String, AsrLineLangs>()
    /**
     * Filled by enqueueTranslation; stopInternal polls it for emptiness while waiting for the last
     * translations.
     */
    internal val pendingTranslations = LinkedBlockingQueue<TranslateJob>()
    /**
     * Guarded by synchronizing on the map itself. Storing the requested origin lets a line be
     * queued again only after its text changes; it is cleared at start only.
     */
    private val requestedTranslations = HashMap<String, String>()  // lineId -> 已请求译文的原文
    /**
     * stopInternal keeps waiting while this count is above zero.
     */
    internal val translationsInFlight = AtomicInteger(0)
    /**
     * Set once per process; the translation thread then outlives sessions and is reused by later
     * ones.
     */
    private var translationWorkerStarted = false

    // 预滚（ASR 就绪前的音频）
    private val preRoll = PreRollBuffer()

    // 音频焦点
    @Volatile private var audioFocus: AudioFocusManager? = null

    /**
     * Held so stopInternal, cleanupResources and shutdown can stop the system-audio projection.
     */
    @Volatile private var mediaProjection: MediaProjection? = null

    /** 前台服务状态更新回调。 */
    @Volatile var onServiceUpdate: ((UpdateInfo) -> Unit)? = null

    /** 需要申请麦克风权限。 */
    @Volatile var onPermissionRequired: ((String) -> Unit)? = null
    /** 会话结束回执（recordId, lines）。 */
    @Volatile var onSessionEnded: ((recordId: Long, lines: Int) -> Unit)? = null
    /** 通知更新 keepScreenOn。 */
    @Volatile var onKeepScreenOnChanged: ((Boolean) -> Unit)? = null

    /** 前台服务状态快照。 */
    data class UpdateInfo(val phase: Phase, val elapsedMs: Long, val mode: String, val paused: Boolean)

    /**
     * Snapshot of a line at enqueue time; applyTranslation compares the carried text with the
     * line's current origin to drop results for superseded text.
     */
    internal data class TranslateJob(
        val lineId: String,
        val text: String,
        val sourceLang: String,
        val targetLang: String,
        val side: String
    )

    // ============================================================
    // 公开控制 API
    // ============================================================

    /** 当前设置快照。 */
    internal fun settings(): Settings = SettingsRepository.get(appContext).current()

    /**
     * 开始录音：校验配置与权限，启动前台服务；引擎在服务就绪后启动。
     */
    fun start(cfg: StartConfig): JSONObject {
        /**
         * The IDLE check, the move to CONNECTING and the new IDs are taken under lock so two
         * concurrent start calls cannot both pass. The rest of the per-session reset runs outside
         * the lock; a hard validation failure puts phase back to IDLE.
         */
        synchronized(lock) {
            // Checked under lock so two concurrent start calls cannot both pass; a second call
            // gets SESSION_ALREADY_RUNNING and changes nothing.
            if (phase != Phase.IDLE) {
                return JsonUtil.parse(JsonUtil.error("SESSION_ALREADY_RUNNING", "已有录音会话在进行中")) ?: JSONObject()
            }
            phase = Phase.CONNECTING
            sessionHistoryOwner = HistoryOwner.current(appContext)
            // saveAudio is read once here, so toggling the setting mid-session does not change
            // whether this session's recording is kept.
            persistAudioOnStop = settings().saveAudio
            sessionId = "s-" + UUID.randomUUID().toString().take(8)
            // One billing ID per session, reused by every ASR rebuild in startAsrEngine.
            billingSessionId = "b-" + UUID.randomUUID()
        }
        /**
         * Every session runs in cloud mode, whatever mode the caller passed.
         */
        val normalized = if (cfg.mode == "cloud") cfg else cfg.copy(mode = "cloud")
        this.config = normalized
        sessionStartedAt = System.currentTimeMillis()
        accumulatedMs = 0L
        segmentStartedAt = 0L
        asrReady = false
        lastErrorCode = ""
        lastErrorMessage = ""
        preRoll.clear()
        subtitles.clear()
        pendingRealtimeTranslations.clear()
        pendingLineLangs.clear()
        translationEnabled = false
        translationMeta = null
        requestedTranslations.clear()
        pendingTranslations.clear()
        /**
         * -1 means nothing saved yet; stop reports it when saving is skipped or fails.
         */
        savedRecordId = -1
        lastSavedLineCount = 0
        sessionSummary = ""
        stoppedCaptureFile = null
        cloudReconnecting = false

        /**
         * validate can leave phase at WAITING_PERMISSION, return the marker, or return an error
         * JSON string; only the last case resets owner and phase here.
         */
        validate(normalized)?.let { err ->
            if (err == WAITING_PERMISSION_MARKER) {
                // The session stays claimed: owner, IDs and WAITING_PERMISSION remain, and
                // onPermissionResult picks up from there.
                return JsonUtil.parse(JsonUtil.ok("sessionId" to sessionId, "status" to "waiting_permission")) ?: JSONObject()
            }
            sessionHistoryOwner = null
            phase = Phase.IDLE
            return JsonUtil.parse(err) ?: JSONObject()
        }

        /**
         * Set again because validate may have changed phase while checking permissions.
         */
        phase = Phase.CONNECTING
        pushState("connecting", "正在准备引擎…")

        // 调试注入源：不申请录音权限、不启动前台服务，PCM 由 [debugFeedPcm] 注入
        if (cfg.audioSource == "debug") {
            FLog.d("调试注入会话启动（不申请录音权限、不启动前台服务）")
            worker.execute { beginEngines() }
            return JsonUtil.parse(JsonUtil.ok("sessionId" to sessionId, "status" to "connecting", "debugSource" to true)) ?: JSONObject()
        }

        // 启动前台服务；引擎在 [onServiceReady] 中启动
        try {
            // The boolean is true only for the system source; engines start later in
            // onServiceReady, so this call returns while still CONNECTING.
            RecordingService.start(appContext, cfg.audioSource == "system")
        } catch (e: Throwable) {
            FLog.e("前台服务启动失败: ${e.javaClass.simpleName}")
            phase = Phase.IDLE
            sessionHistoryOwner = null
            // A service start failure ends the claim, so a later start call can pass the IDLE
            // check.
            return JsonUtil.parse(JsonUtil.error("INTERNAL", "无法启动录音前台服务，请检查通知权限")) ?: JSONObject()
        }
        return JsonUtil.parse(JsonUtil.ok("sessionId" to sessionId, "status" to "connecting")) ?: JSONObject()
    }

    /** 前台服务就绪回调入口。 */
    fun onServiceReady() {
        worker.execute {
            // Skips if the session was stopped, failed or is waiting for permission; after a
            // successful beginEngines phase is RUNNING, so a repeated callback starts nothing.
            if (phase != Phase.CONNECTING) return@execute
            beginEngines()
        }
    }

    /**
     * Returns null when the session may continue. Checks run in order: debug source, cloud
     * configuration, then the audio permission that matches the source. Failing checks also push
     * state and error events.
     */
    private fun validate(cfg: StartConfig): String? {
        val s = settings()
        if (cfg.audioSource == "debug") {
            pushState("error", "调试音频源仅在调试构建可用")
            pushError("DEBUG_ONLY", "调试音频源仅在调试构建可用", fatal = true)
            return JsonUtil.error("DEBUG_ONLY", "调试音频源仅在调试构建可用")
        }
        // Cloud mode needs both a server address and a token; either being blank fails the start.
        if (cfg.mode == "cloud" && (s.serverBaseUrl.isBlank() || s.token.isBlank())) {
            pushState("error", "云端模式未配置服务器地址或令牌")
            pushError("CLOUD_NOT_CONFIGURED", "云端模式需要先在设置中配置服务器地址与访问令牌", fatal = true)
            return JsonUtil.error("CLOUD_NOT_CONFIGURED", "云端模式需要先配置服务器地址与访问令牌")
        }
        if (cfg.audioSource == "mic") {
            val granted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // Phase moves to WAITING_PERMISSION before the request is posted, so a result that
                // arrives quickly still passes onPermissionResult's phase check.
                phase = Phase.WAITING_PERMISSION
                pushState("connecting", "等待麦克风权限…")
                val cb = onPermissionRequired
                if (cb != null) {
                    mainHandler.post { cb(Manifest.permission.RECORD_AUDIO) }
                    return WAITING_PERMISSION_MARKER
                }
                // 无法申请权限——失败并回到 idle
                phase = Phase.IDLE
                failSession("AUDIO_PERMISSION_DENIED", "缺少麦克风权限", fatal = true)
                return JsonUtil.error("AUDIO_PERMISSION_DENIED", "缺少麦克风权限")
            }
        } else {
            // system：需已授予系统声音采集权限
            if (!SystemAudioPermission.hasPermission()) {
                // A missing system-audio grant is reported as non-fatal, and phase goes back to
                // IDLE, so the user can grant the permission and call start again.
                pushError("SYSTEM_AUDIO_DENIED", "尚未授权系统声音采集，请先点击授权", fatal = false)
                // validate leaves phase at CONNECTING here; start sets it back to IDLE because
                // this is not the marker.
                pushState("error", "未授权系统声音采集")
                return JsonUtil.error("SYSTEM_AUDIO_DENIED", "尚未授权系统声音采集（需先调用 requestSystemAudioCapture）")
            }
        }
        return null
    }

    /** 麦克风授权结果回调。 */
    fun onPermissionResult(permission: String, granted: Boolean) {
        // Results for other permissions, or results that arrive when no session is waiting, are
        // ignored.
        if (permission != Manifest.permission.RECORD_AUDIO) return
        if (phase != Phase.WAITING_PERMISSION) return
        if (granted) {
            phase = Phase.CONNECTING
            pushState("connecting", "正在启动录音…")
            // Always starts the service for the microphone path (false), because only mic sessions
            // wait for this permission.
            try { RecordingService.start(appContext, false) } catch (e: Throwable) {
                FLog.e("权限授予后启动服务失败: ${e.javaClass.simpleName}")
                failSession("INTERNAL", "无法启动录音服务", fatal = true); return
            }
            // Engines are queued on the worker straight away rather than through onServiceReady.
            worker.execute { beginEngines() }
        } else {
            failSession("AUDIO_PERMISSION_DENIED", "用户拒绝了麦克风权限", fatal = true)
            // On denial the service is stopped as well, because failSession's own stop attempt may
            // not cover a service started by this path.
            runCatching { RecordingService.stop(appContext) }
        }
    }

    /** 创建并启动 ASR 与翻译，然后打开拾音。运行于 worker。 */
    private fun beginEngines() {
        // A null config means the session was failed or stopped before this queued call ran, so
        // nothing is created.
        val cfg = this.config ?: return
        // Remembered so onSettingsChanged only acts when the capture mode really changes.
        lastCaptureMode = settings().captureMode

        if (cfg.mode != "cloud") {
            failSession("OFFLINE_REMOVED", "本版本仅支持云端翻译（OFFLINE_REMOVED）", fatal = true)
            return
        }

        // 拾音源
        val c: CaptureSource = if (cfg.audioSource == "debug") {
            // 调试注入源：PCM 由 [debugFeedPcm] 写入
            val debugSource = try {
                DebugSilentCaptureSource()
            } catch (e: Throwable) {
                failSession("INTERNAL", "调试采集源不可用", fatal = true); return
            }
            recordFile = null
            debugSource
        } else if (cfg.audioSource == "system") {
            // The returned pair is passed to getMediaProjection as result code and data intent;
            // null means no grant is available and the session fails.
            val res = SystemAudioPermission.consume()
            if (res == null) {
                failSession("SYSTEM_AUDIO_DENIED", "系统声音授权已失效，请重新授权", fatal = true); return
            }
            val mp = try {
                (appContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                    .getMediaProjection(res.first, res.second)
            } catch (e: Throwable) {
                FLog.e("getMediaProjection 失败: ${e.javaClass.simpleName}"); null
            }
            if (mp == null) {
                failSession("SYSTEM_AUDIO_DENIED", "无法创建屏幕捕获会话（可能被系统拒绝）", fatal = true); return
            }
            mediaProjection = mp
            // The projection callback runs on the main looper.
            mp.registerCallback(BeginEnginesProjectionCallback(), Handler(Looper.getMainLooper()))
            // The recording file is created in the history store of the session owner captured at
            // start.
            val file = history().newRecordingFile()
            recordFile = file
            SystemAudioCaptureSource(
                mp,
                file,
                beginEnginesPcmSink,
                beginEnginesLevelSink
            )
        } else {
            val file = history().newRecordingFile()
            recordFile = file
            // Mic capture takes the current capture mode, which setMode can later change while the
            // session runs.
            MicCaptureSource(
                file,
                beginEnginesMicPcmSink,
                beginEnginesMicLevelSink,
                settings().captureMode
            )
        }

        // ASR
        val asrLang = asrLanguage(cfg)
        // The translator is created before the ASR, so a translator failure ends the session
        // before any ASR session is opened.
        val tr = try {
            EngineModule.createCloudTranslator(settings().serverBaseUrl, settings().token)
        } catch (e: Throwable) {
            FLog.e("创建翻译器失败: ${e.javaClass.simpleName}"); failSession("INTERNAL", "翻译引擎初始化失败：${e.message ?: e.javaClass.simpleName}", fatal = true); return
        }
        translator = tr
        // Starts the shared translation thread only on the first session of the process.
        startTranslationWorker()

        val translationMode = Settings.normalizeTranslationMode(cfg.translationMode)
        // On failure startAsrEngine has already called failSession, so returning here is enough.
        if (!startAsrEngine(asrLang, cfg.targetLang, translationMode)) {
            return
        }

        // 启动拾音
        val ok = try { c.start() } catch (e: Throwable) {
            FLog.e("采集启动异常: ${e.javaClass.simpleName}"); false
        }
        if (!ok) {
            // The source's own error text is preferred; the error code depends on whether the
            // source is system audio.
            val reason = c.lastError() ?: "音频采集启动失败"
            c.stop()
            failSession(if (cfg.audioSource != "system") "AUDIO_CAPTURE_FAILED" else "SYSTEM_AUDIO_DENIED", reason, fatal = true)
            return
        }
        // capture is set only after a successful start, so stop and cleanup never act on a source
        // that did not start.
        capture = c

        // 音频焦点
        audioFocus = AudioFocusManager(
            appContext,
            BeginEnginesFocusChange(),
            { worker.execute { if (phase == Phase.PAUSED) resume() } }
        ).also { it.request() }

        // Timing starts here, not at start(), so the time spent connecting is not counted as
        // recording.
        accumulatedMs = 0L
        segmentStartedAt = System.currentTimeMillis()
        phase = Phase.RUNNING
        val ready = asrReady
        // The ASR may already have reported ready while capture was starting, so state is chosen
        // from the flag rather than assumed.
        pushState(if (ready) "listening" else "connecting", if (ready) null else "语音识别引擎加载中…")
        applyKeepScreenOn(true)
        startTimers()
        updateService()

        FLog.d("会话启动完成 session=$sessionId source=${cfg.audioSource} mode=${cfg.mode} asrReady=$asrReady")

        // 系统声音静音监控
        if (cfg.audioSource == "system") {
            watchSilence()
        }
    }

    /**
     * Auto chat mode always asks the ASR to detect the language; otherwise the normalised source
     * is used, falling back to the raw value when normalisation yields blank.
     */
    private fun asrLanguage(cfg: StartConfig): String =
        if (cfg.chatMode == "auto") "auto" else Langs.normalize(cfg.sourceLang).ifBlank { cfg.sourceLang }

    /**
     * Returns false after failSession if creation throws. On success the readiness flag,
     * translation meta and per-line caches are reset, because line IDs and meta belong to one ASR
     * session, and a new listener is attached.
     */
    private fun startAsrEngine(lang: String, targetLang: String, translationMode: String): Boolean {
        val asrEngine = try {
            EngineModule.createCloudAsr(
                settings().serverBaseUrl,
                settings().token,
                lang,
                Langs.normalize(targetLang).ifBlank { targetLang },
                Settings.normalizeTranslationMode(translationMode),
                DeviceIdentity.stableId(appContext),
                billingSessionId
            )
        } catch (e: Throwable) {
            FLog.e("创建 ASR 失败: ${e.javaClass.simpleName}")
            failSession(
                "CLOUD_ASR_UNAVAILABLE",
                "语音识别引擎初始化失败：${e.message ?: e.javaClass.simpleName}",
                fatal = true
            )
            return false
        }
        asr = asrEngine
        asrReady = false
        translationEnabled = false
        translationMeta = null
        pendingRealtimeTranslations.clear()
        pendingLineLangs.clear()
        asrEngine.start(asrListener())
        FLog.d("ASR 会话启动 language=$lang target=$targetLang mode=$translationMode")
        return true
    }

    /**
     * Volatile because it is written on the worker and read in onSettingsChanged.
     */
    @Volatile private var lastCaptureMode: String = "normal"

    /**
     * 设置变化：拾音模式即时切换；源/目标语言或翻译方向变化时重建 ASR 会话。
     */
    internal fun onSettingsChanged(s: Settings) {
        // 拾音模式独立于语言：运行中切换立即生效，不重建 ASR 会话
        if (s.captureMode != lastCaptureMode) {
            // Updated at once so repeated events with the same mode do not queue more switches.
            lastCaptureMode = s.captureMode
            worker.execute {
                (capture as? MicCaptureSource)?.setMode(s.captureMode)
                FLog.d("拾音模式切换 → ${s.captureMode}")
            }
        }
        val cfg = config ?: return
        if (cfg.mode != "cloud") return
        // Language changes are only applied while a session is active; otherwise the next start
        // picks up the settings.
        if (phase != Phase.RUNNING && phase != Phase.PAUSED && phase != Phase.CONNECTING) return
        // Auto chat mode keeps detecting the language whatever source the settings name.
        val newSource = if (cfg.chatMode == "auto") asrLanguage(cfg) else Langs.normalize(s.sourceLang).ifBlank { s.sourceLang }
        // As elsewhere, a blank normalised value falls back to the raw setting.
        val newTarget = Langs.normalize(s.targetLang).ifBlank { s.targetLang }
        val newTranslationMode = Settings.normalizeTranslationMode(s.translationMode)
        // 与当前 ASR 会话一致则无事发生
        if (newSource == asrLanguage(cfg) &&
            newTarget == (Langs.normalize(cfg.targetLang).ifBlank { cfg.targetLang }) &&
            newTranslationMode == Settings.normalizeTranslationMode(cfg.translationMode)
        ) return
        // Re-checked on the worker because config or phase may have changed between this check and
        // the task running, for example when two settings events queue up.
        worker.execute {
            // 在 worker 内按最新 config 再判一次
            val cur = config ?: return@execute
            if (phase != Phase.RUNNING && phase != Phase.PAUSED && phase != Phase.CONNECTING) return@execute
            if (newSource == asrLanguage(cur) &&
                newTarget == (Langs.normalize(cur.targetLang).ifBlank { cur.targetLang }) &&
                newTranslationMode == Settings.normalizeTranslationMode(cur.translationMode)
            ) return@execute
            FLog.d(
                "语言/翻译方向切换 → $newSource → $newTarget（$newTranslationMode），" +
                    "重建 ASR 会话"
            )
            pushState("connecting", "正在切换语言…")
            asrReady = false
            // Buffered audio from the old language is discarded so it is not sent to the new ASR
            // session.
            preRoll.clear()
            // handoff runs before close on the old session; failures of either are logged and the
            // rebuild goes on.
            runCatching { asr?.handoff() }
                .onFailure { FLog.w("切换语言 handoff ASR 异常: ${it.javaClass.simpleName}") }
            runCatching { asr?.close() }
                .onFailure { FLog.w("切换语言关闭 ASR 异常: ${it.javaClass.simpleName}") }
            asr = null
            // config is updated before the new engine starts, so later lines resolve languages
            // against the new pair. While still connecting, beginEngines has not run yet and starts
            // the engine from this config; starting one here too would leave it running unowned.
            this.config = cur.copy(sourceLang = newSource, targetLang = newTarget, translationMode = newTranslationMode)
            // Only RUNNING or PAUSED sessions rebuild here; a PAUSED session gets a new ASR engine
            // but capture stays paused.
            if (phase != Phase.CONNECTING) startAsrEngine(newSource, newTarget, newTranslationMode)
        }
    }

    /** 系统声音：3s 后检测是否一直无信号（目标应用禁止内录）。 */
    private fun watchSilence() {
        // Runs once on the main thread 3000 ms after capture starts; it does nothing if the
        // session is no longer RUNNING or the source is no longer system audio.
        mainHandler.postDelayed({
            val c = capture as? SystemAudioCaptureSource ?: return@postDelayed
            // Bytes flowing with no signal means capture works but hears silence, which is
            // reported as a non-fatal error and a toast.
            if (phase == Phase.RUNNING && !c.hasSignal() && c.bytesCaptured() > 0) {
                pushError("SYSTEM_AUDIO_DENIED", "未捕获到任何系统音频：目标应用可能禁止内录（通话/部分音乐应用无法捕获）", fatal = false)
                pushToast("未捕获到系统声音，目标应用可能禁止内录")
            }
        }, 3000)
    }

    // ============================================================
    // ASR + 翻译流水线
    // ============================================================

    private fun asrListener(): StreamingAsrListener = AsrEngineListener()

    /**
     * Maps ASR status strings to session state. Only ready and listening set asrReady; connected
     * is still treated as not ready, and error is left to handleAsrError.
     */
    internal fun handleAsrStatus(state: String, message: String?) {
        when (state) {
            "ready", "listening" -> synchronized(preRoll) {
                asrReady = true
                cloudReconnecting = false
                // State is pushed before the buffered audio is sent, so the UI shows listening at
                // once.
                pushState("listening", message)
                // Audio buffered before ready is sent first, in capture order, before feedPcm
                // starts writing live data: feedPcm waits on the same lock until the drain is done.
                for (b in preRoll.drain()) {
                    // A failed write is logged and the next buffered chunk is still sent.
                    runCatching { asr?.write(b, b.size) }
                        .onFailure { FLog.w("预滚音频写入失败: ${it.javaClass.simpleName}") }
                }
            }
            "connecting", "initializing" -> {
                asrReady = false
                pushState("connecting", message)
            }
            "connected" -> {
                asrReady = false
                pushState("connecting", message ?: "正在确认识别语言…")
            }
            "catching_up" -> pushState("catching_up", message ?: "网络较慢，正在追赶…")
            "reconnecting" -> {
                // Cleared again only when ready or listening arrives; snapshot reports
                // reconnecting while RUNNING and this is set.
                cloudReconnecting = true
                pushState("reconnecting", message ?: "网络中断，正在重连…")
            }
            "error" -> Unit  // 由 handleAsrError 统一处理
            "closed", "stopped" -> asrReady = false
            else -> FLog.d("ASR 状态: $state ${message ?: ""}")
        }
    }

    /**
     * Default languages for a line. In auto chat mode the detected language is trimmed and
     * lowercased; blank or auto becomes ru, and the target is ru for zh and zh for anything else.
     * Example: "EN " gives en to zh, "zh" gives zh to ru. Without a config the same blank fallback
     * applies with target zh.
     */
    private fun resolveLineLangs(cfg: StartConfig?, detectedLang: String): Pair<String, String> {
        if (cfg == null) return detectedLang.ifBlank { "ru" } to "zh"
        return if (cfg.chatMode == "auto") {
            val s = detectedLang.trim().lowercase().ifBlank { "ru" }.let { if (it == "auto") "ru" else it }
            s to (if (s == "zh") "ru" else "zh")
        } else {
            val s = Langs.normalize(cfg.sourceLang).ifBlank { cfg.sourceLang }
            val t = Langs.normalize(cfg.targetLang).ifBlank { cfg.targetLang }
            s to t
        }
    }

    /** 记录每行的实际源/目标语言，最多保留 128 行。 */
    internal fun handleLineLangs(langs: AsrLineLangs) {
        if (langs.lineId.isBlank()) return
        // Capacity is 128; at the limit the entry inserted first is evicted, since LinkedHashMap
        // keeps insertion order.
        if (pendingLineLangs.size >= 128) {
            pendingLineLangs.keys.firstOrNull()?.let { pendingLineLangs.remove(it) }
        }
        pendingLineLangs[langs.lineId] = langs
    }

    /**
     * Per-line languages reported by the ASR override the defaults when non-blank and not auto.
     * Example: a row with language ja and a blank translatedLang gives ja to the default target.
     */
    private fun resolveLineLangs(
        cfg: StartConfig?,
        detectedLang: String,
        lineId: String
    ): Pair<String, String> {
        val (defaultSrc, defaultTgt) = resolveLineLangs(cfg, detectedLang)
        val row = if (lineId.isNotBlank()) pendingLineLangs[lineId] else null
        val language = Langs.normalize(row?.language.orEmpty())
        val source = if (language.isNotBlank() && language != "auto") language else defaultSrc
        val translated = Langs.normalize(row?.translatedLang.orEmpty())
        val target = if (translated.isNotBlank() && translated != "auto") translated else defaultTgt
        return source to target
    }

    /**
     * 单向模式只保留设备选定的源语言；自动模式与双向模式不丢弃。
     */
    private fun shouldDropForOneWay(cfg: StartConfig?, lineId: String): Boolean {
        if (cfg == null) return false
        if (Settings.normalizeTranslationMode(cfg.translationMode) == "two_way") {
            return false
        }
        if (cfg.chatMode == "auto") return false
        val sourceLang = Langs.normalize(cfg.sourceLang)
        if (sourceLang.isBlank() || sourceLang == "auto") return false
        val row = pendingLineLangs[lineId]
        // The ifBlank lambda returns from the function, so a line without a reported language is
        // kept.
        val detectedSource = Langs.normalize(row?.language.orEmpty()).ifBlank { return false }
        if (detectedSource == "auto") return false
        return detectedSource != sourceLang
    }

    /**
     * The discard event is sent only if the line was already shown; caches for the line are
     * cleared either way.
     */
    private fun dropForeignLine(lineId: String) {
        pendingRealtimeTranslations.remove(lineId)
        pendingLineLangs.remove(lineId)
        if (subtitles.remove(lineId) != null) {
            EventBus.push("asr_discard", DropForeignLinePush(lineId))
        }
        FLog.d("单向模式丢弃非源语言行 line=$lineId")
    }

    internal fun handlePartial(lineId: String, origin: String) {
        val cfg = config
        // A blank partial means the ASR withdrew the line, so its caches go and any shown line is
        // removed.
        if (origin.isBlank()) {
            pendingRealtimeTranslations.remove(lineId)
            pendingLineLangs.remove(lineId)
            if (subtitles.remove(lineId) != null) {
                EventBus.push("asr_discard", HandlePartialLineIdPush(lineId))
            }
            return
        }
        if (shouldDropForOneWay(cfg, lineId)) {
            dropForeignLine(lineId)
            return
        }
        // Partials have no detected language, so only the per-line row or the config decides the
        // pair.
        val (src, tgt) = resolveLineLangs(cfg, "", lineId)
        // A parked realtime translation is taken here, so a later final for the same line will not
        // see it again.
        val pendingRealtime = pendingRealtimeTranslations.remove(lineId)
        // The current elapsed time is passed for both time arguments.
        val line = subtitles.onPartial(
            lineId,
            origin,
            pendingRealtime?.text,
            src,
            tgt,
            currentElapsed(),
            currentElapsed()
        )
        // text carries the raw partial, while origin carries the merged line text from subtitles.
        pushPartial(
            lineId = lineId,
            origin = line.origin,
            text = origin,
            translated = line.translated,
            sourceLang = line.sourceLang,
            targetLang = line.targetLang
        )

        // Trimming runs on every partial and final so the cache cannot grow without bound between
        // stops.
        trimLinesIfNeeded()
    }

    private fun pushPartial(
        lineId: String,
        origin: String,
        text: String,
        translated: String?,
        sourceLang: String?,
        targetLang: String?
    ) {
        EventBus.push("asr_partial", PushPartialPush(
            lineId = lineId,
            text = text,
            origin = origin,
            translated = translated,
            sourceLang = sourceLang.orEmpty(),
            targetLang = targetLang.orEmpty(),
            side = ""
        ))
    }

    internal fun handleTranslation(translation: AsrTranslation) {
        val existing = subtitles.line(translation.lineId)
        // A translation for an unknown or still-partial line is parked until onPartial or onFinal
        // merges it.
        if (existing == null || existing.status == "partial") {
            // Capacity is 64; the oldest parked translation is evicted first.
            if (pendingRealtimeTranslations.size >= 64) {
                pendingRealtimeTranslations.keys.firstOrNull()?.let { pendingRealtimeTranslations.remove(it) }
            }
            pendingRealtimeTranslations[translation.lineId] = translation
            return
        }
        // Lines marked no_translate keep no translation even when one arrives.
        if (existing.status == "no_translate") {
            return
        }
        val line = subtitles.onLateTranslation(
            translation.lineId,
            translation.text,
            translation.engine
        ) ?: return
        EventBus.push("translation", HandleTranslationPush(line))
        EventBus.push("session_line", HandleTranslationLineJsonPush(line))
        // Speech happens only for the final translation of a line, not for interim updates.
        if (translation.final) speakTranslation(line)
    }

    internal fun handleTranslationMeta(meta: AsrTranslationMeta) {
        translationMeta = meta
        // Stored for putTranslationMeta, which state and snapshot events include.
        translationEnabled = meta.enabled
        FLog.d("实时翻译配置 enabled=${meta.enabled} engine=${meta.engine} mode=${meta.mode} ${meta.sourceLang}->${meta.targetLang}")
        // The state push carries the new meta to the UI without changing the reported status.
        pushState(if (asrReady) "listening" else "connecting", null)
    }

    internal fun handleFinal(
        lineId: String, origin: String, startMs: Long, endMs: Long,
        detectedLang: String, speaker: Int?, speakerLabel: String
    ) {
        val cfg = config
        if (origin.isBlank()) {
            pendingRealtimeTranslations.remove(lineId)
            pendingLineLangs.remove(lineId)
            if (subtitles.remove(lineId) != null) {
                EventBus.push("asr_discard", HandleFinalLineIdPush(lineId))
            }
            return
        }
        if (shouldDropForOneWay(cfg, lineId)) {
            dropForeignLine(lineId)
            return
        }
        // Unlike partials, finals pass the detected language, which matters in auto chat mode.
        val (src, tgt) = resolveLineLangs(cfg, detectedLang, lineId)
        // 源语言与目标语言相同则不翻译
        val sameLang = src == tgt
        // An explicit label wins; otherwise one is derived from the speaker number, possibly
        // empty.
        val speakerTag = if (speakerLabel.isNotBlank()) speakerLabel else SpeakerLabels.labelOrEmpty(speaker)
        val pendingRealtime = pendingRealtimeTranslations.remove(lineId)
        // The per-line languages have been used by now, so the row is removed to keep the map
        // small.
        pendingLineLangs.remove(lineId)
        val pendingTranslation = pendingRealtime?.text
        val pendingEngine = pendingRealtime?.engine.orEmpty()
        val line = subtitles.onFinal(
            lineId,
            origin,
            pendingTranslation,
            pendingEngine,
            startMs,
            endMs,
            src,
            tgt,
            speaker,
            speakerTag,
            sameLang,
            translationEnabled
        )

        // Each final line is given an empty side.
        line.side = ""

        EventBus.push("asr_final", HandleFinalLinePush(lineId, line, sameLang))
        EventBus.push("session_line", HandleFinalLineJsonPush(line))
        // Speaks only when the parked realtime translation was already final; later translations
        // are spoken by handleTranslation.
        if (pendingRealtime?.final == true) speakTranslation(line)

        // An extra translation job is queued only when the languages differ and the policy allows
        // it for realtime lines.
        if (!sameLang && RealtimeTranslationPolicy.shouldEnqueueQwenMtForRealtimeLine()) {
            enqueueTranslation(line)
        }
        trimLinesIfNeeded()
    }

    internal fun handleAsrError(error: EngineError) {
        // Every ASR error is reported first, whatever handling follows.
        pushError(error.code, error.message, fatal = error.fatal)
        when (error.code) {
            "NETWORK_ERROR", "TIMEOUT" -> {
                // Sessions are always cloud here, so network errors always show reconnecting.
                if (config?.mode == "cloud") {
                    cloudReconnecting = true
                    pushState("reconnecting", error.message)
                }
            }
            "UNAUTHORIZED", "CLOUD_NOT_CONFIGURED", "CLOUD_AUTH_FAILED",
            "LANG_UNSUPPORTED", "INSUFFICIENT_BALANCE" -> {
                // Non-fatal auth, language or balance errors are only reported; fatal ones stop
                // the session and auto-save what exists.
                if (error.fatal) {
                    pushState("error", error.message)
                    stopInternal(autoSave = true, reason = "asr_fatal")
                }
            }
            else -> {
                // Other errors show an error state but leave the session running.
                pushState("error", error.message)
            }
        }
    }

    /** 将行加入翻译队列；同一原文不重复入队。 */
    private fun enqueueTranslation(line: Line) {
        synchronized(requestedTranslations) {
            // The check and the update happen under one monitor, so concurrent calls cannot queue
            // the same text twice.
            if (requestedTranslations[line.id] == line.origin) return   // 同一原文不重复请求
            requestedTranslations[line.id] = line.origin
        }
        pendingTranslations.offer(TranslateJob(line.id, line.origin, line.sourceLang, line.targetLang, line.side))
    }

    /**
     * When the policy forbids realtime retranslation, an error translation event is pushed on the
     * worker and an error is returned; otherwise it only acknowledges with the line ID.
     */
    fun retranslate(lineId: String): JSONObject {
        if (!RealtimeTranslationPolicy.canUseQwenMtForRealtimeLine()) {
            worker.execute {
                EventBus.push("translation", RetranslateErrorBlock(
                    lineId = lineId,
                    message = "实时字幕译文由 Soniox 提供，不支持 Qwen-MT 重试"
                ))
            }
            return JsonUtil.parse(
                JsonUtil.error(
                    "REALTIME_MT_DISABLED",
                    "实时字幕译文由 Soniox 提供，不支持 Qwen-MT 重试"
                )
            ) ?: JSONObject()
        }
        return JsonUtil.parse(JsonUtil.ok("lineId" to lineId)) ?: JSONObject()
    }

    // ============================================================
    // 翻译 Worker（独立线程，有界重试）
    // ============================================================

    private var sessionStartedAt = 0L
    @Volatile private var sessionSummary = ""
    @Volatile private var lastSavedLineCount = 0
    private var savedRecordId = -1L

    private var audioLevelPushAt: Long = 0

    /**
     * The trimmed text is saved with the record at stop; a blank summary is stored as null, and
     * the field resets at start and stop.
     */
    fun setSessionSummary(text: String): JSONObject {
        sessionSummary = text.trim()
        return JsonUtil.parse(JsonUtil.ok("saved" to true)) ?: JSONObject()
    }

    /**
     * The flag is only set from beginEngines on the worker, so the check and set are not racing;
     * runBlocking ties up this dedicated thread for the loop.
     */
    private fun startTranslationWorker() {
        if (translationWorkerStarted) return
        translationWorkerStarted = true
        Thread({ runBlocking { translationLoop() } }, "fanyi-translate").apply { isDaemon = true }.start()
    }

    /**
     * Runs on the translation thread; every line change is posted back to the worker. Up to 3
     * attempts are made; only NETWORK_ERROR, TIMEOUT and CLOUD_TRANSLATE_FAILED are retried, after
     * 500 ms then 1000 ms. Any other error, or a failure on the third try, is reported at once.
     */
    internal suspend fun translateOne(tr: Translator, job: TranslateJob) {
        val (lineId, text, sourceLang, targetLang, side) = job
        // 行的改写统一回到 worker 线程
        if (sourceLang == targetLang) {
            worker.execute { pushTranslationError(lineId, "INTERNAL", "源语言与目标语言相同，跳过翻译") }
            return
        }
        // A failed prepare is reported and no translate call is made.
        when (val prep = tr.prepare(sourceLang, targetLang)) {
            is PrepResult.Failed -> { worker.execute { pushTranslationError(lineId, prep.error.code, prep.error.message) }; return }
            else -> Unit
        }
        var attempt = 0
        var lastErr: EngineError? = null
        while (attempt < 3) {
            // Checked before each attempt, so a session that ended stops retrying and the line is
            // reported as unfinished.
            if (phase == Phase.IDLE) { reportIdle(lineId); return }
            when (val outcome = tr.translate(text, sourceLang, targetLang)) {
                is TranslateOutcome.Ok -> {
                    worker.execute { applyTranslation(lineId, outcome.text, outcome.engine, text) }
                    return
                }
                is TranslateOutcome.Err -> {
                    lastErr = outcome.error
                    if (outcome.error.code !in setOf("NETWORK_ERROR", "TIMEOUT", "CLOUD_TRANSLATE_FAILED") || attempt >= 2) {
                        reportFailure(lineId, lastErr); return
                    }
                }
            }
            attempt++
            try { Thread.sleep(500L * attempt) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); return }
        }
        reportFailure(lineId, lastErr)
    }

    private fun reportIdle(lineId: String) {
        worker.execute { pushTranslationError(lineId, "INTERNAL", "会话已结束，该句未完成翻译") }
    }

    private fun reportFailure(lineId: String, err: EngineError?) {
        worker.execute {
            pushTranslationError(lineId, err?.code ?: "INTERNAL", err?.message ?: "翻译失败")
        }
    }

    private fun applyTranslation(lineId: String, translated: String, engine: String, sourceText: String) {
        // A missing line, for example after trimming or stop, gets an error translation event
        // instead.
        val line = subtitles.line(lineId)
        if (line == null) {
            EventBus.push("translation", ApplyTranslationErrorLine(lineId))
            return
        }
        // The text changed since the job was queued; the newer text was queued separately, so this
        // result is dropped without an event.
        if (line.origin != sourceText) {
            FLog.d("翻译结果过期，丢弃 lineId=$lineId")
            return
        }
        line.translated = translated
        line.engine = engine
        line.status = "translated"
        EventBus.push("translation", ApplyTranslationResult(lineId, translated, line, engine))
        EventBus.push("session_line", ApplyTranslationLine(line))
        // speakTranslation sees status translated here, so the line is spoken when TTS is on.
        speakTranslation(line)
    }

    /** With [StartConfig.tts] on, a line's final translation is read aloud. */
    private fun speakTranslation(line: Line) {
        // Only lines whose status is translated are spoken, in the line's target language.
        if (config?.tts == true && line.status == "translated") TtsManager.speak(line.translated.orEmpty(), line.targetLang)
    }

    internal fun pushTranslationError(lineId: String, code: String, message: String?) {
        // Marks the line as failed and sends the updated line before the translation error event.
        subtitles.line(lineId)?.let { stale ->
            stale.status = "error"
            EventBus.push("session_line", PushTranslationErrorLineBlock(stale))
        }
        val side = subtitles.line(lineId)?.side.orEmpty()
        EventBus.push("translation", PushTranslationErrorBlock(lineId, code, message ?: "", side))
    }

    // ============================================================
    // 拾音回调
    // ============================================================

    /** 拾音 PCM 入口：ASR 就绪后写入，否则进预滚缓冲。 */
    internal fun feedPcm(pcm: ByteArray, len: Int) {
        // Drops empty or negative lengths before any phase check.
        if (len <= 0) return
        // 暂停/停止时丢弃（不写入、不入预滚）
        if (phase != Phase.RUNNING && phase != Phase.CONNECTING) return
        // The same monitor as the ready branch of handleAsrStatus, so live audio cannot overtake
        // buffered audio still being drained.
        synchronized(preRoll) {
            if (!asrReady) {
                preRoll.append(pcm, len)
                return
            }
            // A failed write loses only this chunk; capture keeps running.
            try { asr?.write(pcm, len) } catch (e: Throwable) { FLog.w("写入 ASR 失败: ${e.javaClass.simpleName}") }
        }
    }

    internal fun onLevel(level: Float) {
        // No event is built when nothing is listening on the bus.
        if (!EventBus.isAttached()) return
        val now = System.currentTimeMillis()
        // 限频约 90ms
        if (now - audioLevelPushAt < 90) return
        audioLevelPushAt = now
        EventBus.push("audio_level", OnLevelPush(level))
    }

    /**
     * 调试注入：经 [feedPcm] 逐 [FEED_CHUNK_BYTES] 写入预录 PCM。
     *
     * - realtime=false：尽快写完；
     * - realtime=true：按 32000 B/s 节奏写入。
     *
     * 返回写入字节数；会话结束或停止中时提前返回。
     */
    fun debugFeedPcm(pcm: ByteArray, realtime: Boolean): Long {
        // Returns 0 for empty input without logging.
        if (pcm.isEmpty()) return 0
        val t0 = System.currentTimeMillis()
        var fed = 0L
        var off = 0
        // Stops early once the session ends or is stopping; while PAUSED the loop goes on but
        // feedPcm discards the chunks.
        while (off < pcm.size && phase != Phase.IDLE && phase != Phase.STOPPING) {
            val n = minOf(FEED_CHUNK_BYTES, pcm.size - off)
            // Copies only when the input must be split; a buffer that fits one chunk is passed as
            // is.
            feedPcm(if (off == 0 && n == pcm.size) pcm else pcm.copyOfRange(off, off + n), n)
            off += n
            fed += n
            if (realtime) {
                // Example: after three chunks fed is 3840, so the target is 120 ms; if 40 ms have
                // passed the loop sleeps 80 ms.
                val targetMs = fed * 1000L / 32000L  // 16kHz*16bit*mono = 32000 B/s
                val sleep = targetMs - (System.currentTimeMillis() - t0)
                if (sleep > 0) {
                    try { Thread.sleep(sleep) } catch (e: InterruptedException) {
                        // An interrupt restores the flag and ends feeding early; fed still reports
                        // what was written.
                        Thread.currentThread().interrupt(); break
                    }
                }
            }
        }
        FLog.d("debugFeedPcm 注入 $fed 字节（realtime=$realtime）")
        return fed
    }

    /** 调试用：让 ASR 会话冲刷当前段。 */
    fun debugFlush() {
        // Does nothing when no ASR exists; errors are logged only.
        try {
            asr?.flush()
        } catch (e: Throwable) {
            FLog.w("debugFlush 异常: ${e.javaClass.simpleName}")
        }
    }

    /** ASR 是否已就绪。 */
    fun isAsrReady(): Boolean = asrReady

    /** 最近一次 error 事件的 code（""=无）。 */
    fun debugLastErrorCode(): String = lastErrorCode

    /** 最近一次 error 事件的 message。 */
    fun debugLastErrorMessage(): String? = lastErrorMessage

    /**
     * 等待 worker 处理完此刻之前入队的任务（最多 [timeoutMs]）。
     */
    private fun waitWorkerDrain(timeoutMs: Long) {
        // The latch task queues behind every task already on the worker, so its countdown means
        // they have run. Called from the worker itself it would just wait out the timeout.
        runCatching {
            val latch = CountDownLatch(1)
            worker.execute { latch.countDown() }
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        }.onFailure { FLog.w("等待 worker 排空失败: ${it.javaClass.simpleName}") }
    }

    // ============================================================
    // 计时
    // ============================================================

    private fun startTimers() {
        // Any earlier tick is removed first so two timer loops never run together.
        stopTimers()
        val r = timerTick()
        timerRunnable = r
        mainHandler.post(r)
    }
    private fun stopTimers() {
        timerRunnable?.let { mainHandler.removeCallbacks(it) }
        timerRunnable = null
    }
    private fun timerTick(): Runnable = SessionTimerTask()
    /**
     * Paused or stopped sessions report only the accumulated time.
     */
    internal fun currentElapsed(): Long =
        accumulatedMs + if (phase == Phase.RUNNING) System.currentTimeMillis() - segmentStartedAt else 0L
    internal fun updateService() {
        // Without a config there is no session to report, so the service gets no update.
        val cfg = config ?: return
        onServiceUpdate?.invoke(UpdateInfo(phase, currentElapsed(), cfg.mode, phase == Phase.PAUSED))
    }

    // ============================================================
    // 暂停 / 恢复 / 停止
    // ============================================================

    fun pause(): JSONObject {
        // Only a RUNNING session can be paused; CONNECTING or PAUSED sessions get NOT_RUNNING.
        if (phase != Phase.RUNNING) {
            return JsonUtil.parse(JsonUtil.error("NOT_RUNNING", "当前没有进行中的录音")) ?: JSONObject()
        }
        pauseInternal(byFocus = false)
        return JsonUtil.parse(JsonUtil.ok("paused" to true)) ?: JSONObject()
    }

    internal fun pauseInternal(byFocus: Boolean) {
        // Re-checked so audio-focus pauses and user pauses cannot double-count the segment.
        if (phase != Phase.RUNNING) return
        // The running segment is added before phase changes, so currentElapsed stays continuous.
        accumulatedMs += System.currentTimeMillis() - segmentStartedAt
        phase = Phase.PAUSED
        runCatching { capture?.pause() }.onFailure { FLog.w("暂停采集失败: ${it.javaClass.simpleName}") }
        // 冲刷未完成段；ASR 会话保持开放
        runCatching { asr?.flush() }.onFailure { FLog.w("暂停时 flush 失败: ${it.javaClass.simpleName}") }
        // byFocus only changes the message, so the UI can say another app took the audio.
        pushState("paused", if (byFocus) "音频被其他应用占用，已暂停" else null)
        applyKeepScreenOn(false)
        updateService()
        FLog.d("会话暂停 elapsed=$accumulatedMs")
    }

    fun resume(): JSONObject {
        // Any PAUSED session resumes, whether paused by the user or by audio focus.
        if (phase != Phase.PAUSED) {
            return JsonUtil.parse(JsonUtil.error("NOT_PAUSED", "当前没有已暂停的录音")) ?: JSONObject()
        }
        phase = Phase.RUNNING
        // A new segment starts now; time spent paused is not counted.
        segmentStartedAt = System.currentTimeMillis()
        runCatching { capture?.resume() }.onFailure { FLog.w("恢复采集失败: ${it.javaClass.simpleName}") }
        pushState(if (asrReady) "listening" else "connecting", null)
        applyKeepScreenOn(true)
        updateService()
        return JsonUtil.parse(JsonUtil.ok("resumed" to true)) ?: JSONObject()
    }

    /**
     * stopInternal runs on the caller's thread, so this call may block for several seconds while
     * last results arrive.
     */
    fun stop(): JSONObject {
        if (phase == Phase.IDLE) {
            return JsonUtil.parse(JsonUtil.ok("recordId" to -1, "lines" to 0, "alreadyStopped" to true)) ?: JSONObject()
        }
        val json = JSONObject()
        stopInternal(autoSave = true, reason = "user")
        json.put("ok", true)
        // If another stop was already under way, stopInternal returns at once and these are
        // whatever values were last stored.
        json.put("recordId", savedRecordId)
        json.put("lines", lastSavedLineCount)
        return json
    }

    /** 实际停止流程。 */
    internal fun stopInternal(autoSave: Boolean, reason: String) {
        // Read before the state is cleared, because saving and the service stop below still need
        // it.
        val cfg = config
        synchronized(lock) {
            // Only the first caller proceeds; later or concurrent calls return at once.
            if (phase == Phase.STOPPING || phase == Phase.IDLE) return
            // A paused session already added its last segment in pauseInternal.
            if (phase == Phase.RUNNING) accumulatedMs += System.currentTimeMillis() - segmentStartedAt
            phase = Phase.STOPPING
        }
        stopTimers()
        applyKeepScreenOn(false)
        pushState("finishing", "正在完成最后一句…")

        // 1. 停采集
        val audioFile = try { capture?.stop() } catch (e: Throwable) { FLog.w("停止采集异常: ${e.javaClass.simpleName}"); null }
        capture = null
        stoppedCaptureFile = audioFile
        recordFile = null
        // 2. flush（尽力冲刷最后一个 final），再停止并关闭 ASR
        runCatching { asr?.flush() }.onFailure { FLog.w("结束时 flush 异常: ${it.javaClass.simpleName}") }
        runCatching { asr?.stop() }.onFailure { FLog.w("停止 ASR 异常: ${it.javaClass.simpleName}") }
        runCatching { asr?.close() }.onFailure { FLog.w("关闭 ASR 异常: ${it.javaClass.simpleName}") }
        asr = null
        asrReady = false
        // 3. 等待在途 final 落入 worker、并给最后一句翻译时间
        if (Thread.currentThread().name != "fanyi-session") {
            // First drain lets queued finals land and enqueue jobs. The poll then waits up to 3000
            // ms in 50 ms steps for the queue and in-flight count to empty. The second drain runs
            // results the translation thread posted, so the worst case is about 4.6 s.
            waitWorkerDrain(800)
            val deadline = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < deadline && (pendingTranslations.isNotEmpty() || translationsInFlight.get() > 0)) {
                try { Thread.sleep(50) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); break }
            }
            waitWorkerDrain(800)
        }

        synchronized(lock) {
            // 仍无译文的行标记为无结果
            val stoppedLines = subtitles.markMissingTranslationsAtStop()
            for (line in stoppedLines) EventBus.push("session_line", StopLinePushBlock(line))
            if (stoppedLines.isNotEmpty()) {
                FLog.w("结束时 ${stoppedLines.size} 行无实时译文，已标记为 no_translation")
            }
        }

        // Resources are released after the waits, so late translations were given their chance
        // first.
        runCatching { translator?.close() }.onFailure { FLog.w("关闭翻译器异常: ${it.javaClass.simpleName}") }
        translator = null
        runCatching { audioFocus?.abandon() }
        audioFocus = null
        runCatching { mediaProjection?.stop() }.onFailure { FLog.w("停止 MediaProjection 异常: ${it.javaClass.simpleName}") }
        mediaProjection = null
        TtsManager.stop()

        val durationMs = accumulatedMs
        var savedId = -1L
        var savedLines = 0
        // A user stop always saves. Other stops save only if the start config or the current
        // settings enable auto-save. Example: an asr_fatal stop with both off saves nothing.
        val shouldSave = autoSave && cfg != null && (reason == "user" || cfg.autoSave || settings().autoSave)
        // 按时间排序并复制当前字幕行
        val stableLines = subtitles.values()
            .sortedWith(StopLineComparator()).map { it.copy() }
        // Nothing is saved for a session without lines, even if audio was recorded.
        if (shouldSave && stableLines.isNotEmpty()) {
            try {
                val repo = history()
                val title = buildTitle(stableLines)
                // The audio path goes into the record only when saveAudio was on at session start.
                val m4a = if (persistAudioOnStop) {
                    audioFile?.absolutePath ?: stoppedCaptureFile?.absolutePath
                } else {
                    null
                }
                val folder = cfg!!.folder
                savedId = repo.saveSession(
                    title,
                    cfg.recordType,
                    durationMs,
                    m4a,
                    cfg.sourceLang,
                    cfg.targetLang,
                    cfg.mode,
                    stableLines,
                    sessionSummary.ifBlank { null },
                    folder
                )
                // Partial lines are saved but not counted in the reported line total.
                savedLines = stableLines.count { it.status != "partial" }
            } catch (e: Throwable) {
                FLog.e("保存会话失败: ${e.javaClass.simpleName}")
                // A failed save is reported as non-fatal; the session still ends with recordId -1.
                pushError("INTERNAL", "保存记录失败：${e.message ?: e.javaClass.simpleName}", fatal = false)
            }
        }
        // With audio saving off the recording file is removed after the save.
        if (audioFile != null && !persistAudioOnStop) {
            runCatching { audioFile.delete() }
        }
        // Stored for stop() to report after this method returns.
        savedRecordId = savedId
        lastSavedLineCount = savedLines

        // 4. 清理会话内存状态
        subtitles.clear()
        pendingRealtimeTranslations.clear()
        pendingLineLangs.clear()
        translationEnabled = false
        translationMeta = null
        sessionSummary = ""
        sessionHistoryOwner = null
        persistAudioOnStop = true
        // Phase becomes IDLE before the idle state event, so listeners reacting to it can already
        // start a new session.
        phase = Phase.IDLE
        config = null
        sessionId = ""
        billingSessionId = ""
        pushState("idle", "录音已结束")
        EventBus.push("session_ended", SaveStatsBlock(savedId, savedLines, durationMs))
        FLog.d("会话停止 reason=$reason duration=${TimeFmt.elapsed(durationMs)} recordId=$savedId")
        // 5. 停前台服务（调试源未启动前台服务，不停止）
        runCatching {
            // Runs after the reset, so a failure here no longer affects session state.
            if (cfg?.audioSource != "debug") RecordingService.stop(appContext)
        }.onFailure { FLog.w("停止前台服务异常: ${it.javaClass.simpleName}") }
        // Posted to the main thread, with the values from this stop.
        mainHandler.post { onSessionEnded?.invoke(savedId, savedLines) }
    }

    private fun buildTitle(lines: List<Line>): String {
        // Newlines become spaces so the title stays on one line.
        val first = lines.firstOrNull { it.origin.isNotBlank() }?.origin?.trim()?.replace("\n", " ") ?: ""
        val now = TimeFmt.dateTime(System.currentTimeMillis())
        // Example: a 30-character first line becomes its first 24 characters plus an ellipsis;
        // with no text the title is the fixed prefix and the current date and time.
        return if (first.isBlank()) "录音 $now" else (if (first.length > 24) first.substring(0, 24) + "…" else first)
    }

    /** 进程退出时把内存中的字幕与录音文件写入本机历史。 */
    private fun persistKilledSession(owner: String, cfg: StartConfig?, audioFile: File?, durationMs: Long) {
        if (cfg == null) return
        // Lines are marked and copied under lock, matching what stopInternal does.
        val lines = synchronized(lock) {
            subtitles.markMissingTranslationsAtStop()
            subtitles.values().sortedWith(PersistKilledSessionSeqComparator()).map { it.copy() }
        }
        // As in stopInternal, the recording is kept only when saveAudio was on at session start.
        val m4a = audioFile?.takeIf { persistAudioOnStop }?.absolutePath
        // With neither lines nor kept audio there is nothing worth a record.
        if (lines.isEmpty() && m4a == null) {
            FLog.w("进程退出：没有可保存的录音或转写，跳过落库")
            return
        }
        val repo = try {
            HistoryRepository(appContext, owner)
        } catch (e: Throwable) {
            FLog.e("进程退出：打开本机历史库失败: ${e.javaClass.simpleName}")
            return
        }
        val recordId = try {
            repo.saveSession(
                buildTitle(lines),
                cfg.recordType,
                durationMs,
                m4a,
                cfg.sourceLang,
                cfg.targetLang,
                cfg.mode,
                lines,
                sessionSummary.ifBlank { null },
                cfg.folder
            )
        } catch (e: Throwable) {
            FLog.e("进程退出：保存会话失败: ${e.javaClass.simpleName}")
            return
        }
        // 有原文时标记 AI 笔记待生成
        if (lines.any { it.origin.isNotBlank() }) {
            try {
                // A failure here leaves the record saved but without the pending AI mark.
                repo.updateAi(recordId, aiStatus = "pending")
                AiNotesWorker.submit(appContext, recordId, owner)
                AiNotesJobService.schedule(appContext)
            } catch (e: Throwable) {
                FLog.w("进程退出：标记 AI 待生成失败: ${e.javaClass.simpleName}")
            }
        }
        // Lets snapshot-style readers see the record saved at exit.
        savedRecordId = recordId
        lastSavedLineCount = lines.count { it.status != "partial" }
        FLog.i("进程退出：已保存本地录音 recordId=$recordId lines=$lastSavedLineCount audio=${m4a != null}")
    }

    private fun failSession(code: String, message: String, fatal: Boolean) {
        FLog.e("会话失败 $code: $message")
        // Read before config is cleared, since the debug source started no service to stop.
        val wasDebug = config?.audioSource == "debug"
        pushError(code, message, fatal)
        pushState("error", message)
        // Releases engines and capture without flushing or saving; subtitles are not saved on
        // failure.
        cleanupResources()
        sessionHistoryOwner = null
        phase = Phase.IDLE
        config = null
        sessionId = ""
        billingSessionId = ""
        // Failures in stopping the service are ignored; the session is already IDLE.
        if (!wasDebug) runCatching { RecordingService.stop(appContext) }
    }

    /**
     * Stops and releases everything held, ignoring each failure so the next steps still run.
     */
    private fun cleanupResources() {
        stopTimers()
        runCatching { capture?.stop() }.onFailure { FLog.w("清理采集异常: ${it.javaClass.simpleName}") }
        capture = null
        runCatching { asr?.stop() }
        runCatching { asr?.close() }
        asr = null
        runCatching { translator?.close() }
        translator = null
        runCatching { audioFocus?.abandon() }
        audioFocus = null
        runCatching { mediaProjection?.stop() }
        mediaProjection = null
        applyKeepScreenOn(false)
    }

    // ============================================================
    // 屏幕常亮
    // ============================================================

    private fun applyKeepScreenOn(on: Boolean) {
        val cb = onKeepScreenOnChanged ?: return
        // Turning on also needs the keepScreenOn setting; turning off always sends false.
        val want = on && settings().keepScreenOn
        // The callback runs on the main thread, since it may touch the window.
        mainHandler.post { cb(want) }
    }

    // ============================================================
    // 状态推送
    // ============================================================

    private fun pushState(status: String, message: String?) {
        // Every state event carries the current config snapshot along with the status.
        EventBus.push("session_state", PushStateBlock(config, status, message))
    }

    internal fun putTranslationMeta(j: JSONObject) = j.putTranslationMeta()

    /**
     * Blank strings stand in for absent meta fields, so the keys are present in every event.
     */
    private fun JSONObject.putTranslationMeta() {
        val meta = translationMeta
        put("translationEnabled", translationEnabled)
        put("translationEngine", meta?.engine ?: "")
        put("translationSourceLang", meta?.sourceLang ?: "")
        put("translationTargetLang", meta?.targetLang ?: "")
        put("translationMode", meta?.mode ?: "")
    }

    internal fun pushError(code: String, message: String?, fatal: Boolean) {
        // Stored before the event is pushed, so debugLastErrorCode reflects it even without a
        // listener.
        lastErrorCode = code
        lastErrorMessage = message
        EventBus.push("error", PushErrorPush(code, message ?: "", fatal))
    }

    internal fun pushToast(message: String) {
        EventBus.push("toast", PushToastBlock(message))
    }

    // ============================================================
    // 事件载荷
    // ============================================================

    private fun dropForeignLineEvent(lineId: String): JSONObject.() -> Unit = {
        put("lineId", lineId)
    }

    /**
     * Receiver lambdas that write an event's fields into a JSONObject; a key put twice keeps the
     * last value.
     */
    private fun partialDiscardEvent(lineId: String): JSONObject.() -> Unit = {
        put("lineId", lineId)
    }

    private fun finalDiscardEvent(lineId: String): JSONObject.() -> Unit = {
        put("lineId", lineId)
    }

    private fun partialEvent(
        lineId: String,
        text: String,
        origin: String,
        translated: String?,
        sourceLang: String?,
        targetLang: String?,
        side: String
    ): JSONObject.() -> Unit = {
        put("lineId", lineId)
        put("text", text)
        put("origin", origin)
        put("translated", translated ?: "")
        put("sourceLang", sourceLang ?: "")
        put("targetLang", targetLang ?: "")
        put("side", side)
    }

    /**
     * A null translation is written as an empty string so the key is never missing.
     */
    private fun translationEventFor(line: Line): JSONObject.() -> Unit = {
        put("lineId", line.id)
        put("ok", true)
        put("translated", line.translated ?: "")
        put("engine", line.engine)
        put("side", line.side)
    }

    private fun sessionLineEventFor(line: Line): JSONObject.() -> Unit = {
        put("line", line.toJson())
    }

    private fun finalEvent(lineId: String, line: Line, sameLang: Boolean): JSONObject.() -> Unit = {
        put("lineId", lineId)
        put("line", line.toJson())
        put("sameLang", sameLang)
    }

    private fun retranslateEvent(lineId: String, error: String): JSONObject.() -> Unit = {
        put("lineId", lineId)
        put("ok", false)
        put("message", error)
    }

    private fun applyMissingEvent(lineId: String): JSONObject.() -> Unit = {
        put("lineId", lineId)
        put("ok", false)
    }

    private fun applyTranslationEvent(
        lineId: String,
        translated: String,
        line: Line,
        engine: String
    ): JSONObject.() -> Unit = {
        put("lineId", lineId)
        put("ok", true)
        put("translated", translated)
        put("engine", engine)
        put("side", line.side)
    }

    private fun translationErrorEvent(
        lineId: String,
        code: String,
        message: String?,
        side: String
    ): JSONObject.() -> Unit = {
        put("lineId", lineId)
        put("ok", false)
        put("code", code)
        put("message", message ?: "")
        put("side", side)
    }

    private fun audioLevelEvent(level: Float): JSONObject.() -> Unit = {
        put("level", level.toDouble())
    }

    private fun sessionEndedEvent(recordId: Long, lines: Int, durationMs: Long): JSONObject.() -> Unit = {
        put("recordId", recordId)
        put("lines", lines)
        put("durationMs", durationMs)
    }

    /**
     * The lambda reads sessionId and the elapsed time when it is applied, not when it is built.
     */
    private fun sessionStateEvent(cfg: StartConfig?, status: String, message: String?): JSONObject.() -> Unit = {
        put("status", status)
        put("message", message ?: "")
        put("sessionId", sessionId)
        put("mode", cfg?.mode ?: "")
        put("elapsedMs", currentElapsed())
        putTranslationMeta()
    }

    private fun errorEvent(code: String, message: String?, fatal: Boolean): JSONObject.() -> Unit = {
        put("code", code)
        put("message", message ?: "")
        put("fatal", fatal)
    }

    private fun toastEvent(message: String): JSONObject.() -> Unit = {
        put("message", message)
    }

    // ============================================================
    // 字幕缓存体积控制（只裁剪已终态行，超过 600 行时裁到 400 行）
    // ============================================================

    private fun trimLinesIfNeeded() {
        // Trimming starts only above 600 lines, and then aims to cut back to 400.
        if (subtitles.size <= 600) return
        val candidates = subtitles.values()
            .filter { it.status == "translated" || it.status == "error" || it.status == "no_translate" || it.status == "no_translation" }
            // 最旧优先裁剪
            .sortedWith(TrimLineComparator())
        // Example: 650 lines gives a quota of 250; if only 100 lines are in a final status, 100
        // are removed and 550 remain, since partial and untranslated lines are never trimmed.
        var remaining = subtitles.size - 400
        for (l in candidates) {
            if (remaining <= 0) break
            subtitles.remove(l.id)
            remaining--
        }
    }

    // ============================================================
    // 查询
    // ============================================================

    fun snapshot(): JSONObject {
        // running includes WAITING_PERMISSION but not STOPPING, unlike isRunning.
        val cfg = config
        val running = phase == Phase.RUNNING || phase == Phase.PAUSED || phase == Phase.CONNECTING || phase == Phase.WAITING_PERMISSION
        val paused = phase == Phase.PAUSED
        val lines = JSONArray()
        // Lines are read under lock, matching the stop path's marking.
        synchronized(lock) {
            subtitles.values().forEach { lines.put(it.toJson()) }
        }
        return JSONObject()
            .put("ok", true)
            .put("running", running)
            .put("paused", paused)
            .put("elapsedMs", currentElapsed())
            .put("mode", cfg?.mode ?: settings().mode)
            .put("audioSource", cfg?.audioSource ?: settings().audioSource)
            .put("sourceLang", cfg?.sourceLang ?: settings().sourceLang)
            .put("targetLang", cfg?.targetLang ?: settings().targetLang)
            .put("translationMode", Settings.normalizeTranslationMode(cfg?.translationMode ?: settings().translationMode))
            .put("chatMode", cfg?.chatMode ?: "")
            .put("sessionId", sessionId)
            .put("lines", lines)
            .put("pending", JSONArray())
            .apply { putTranslationMeta() }
            .put(
                "status",
                when (phase) {
                    Phase.RUNNING -> when {
                        // Reconnecting takes priority over ready while the session runs.
                        cloudReconnecting -> "reconnecting"
                        asrReady -> "listening"
                        else -> "connecting"
                    }
                    Phase.PAUSED -> "paused"
                    Phase.CONNECTING -> "connecting"
                    Phase.WAITING_PERMISSION -> "connecting"
                    Phase.IDLE -> "idle"
                    Phase.STOPPING -> "finishing"
                }
            )
    }

    /**
     * Unlike snapshot's running flag, this counts STOPPING as running, so callers wait until the
     * stop has finished.
     */
    fun isRunning(): Boolean = phase == Phase.RUNNING || phase == Phase.PAUSED ||
        phase == Phase.CONNECTING || phase == Phase.WAITING_PERMISSION || phase == Phase.STOPPING
    fun isPaused(): Boolean = phase == Phase.PAUSED
    fun currentPhase(): Phase = phase
    fun elapsedMs(): Long = currentElapsed()

    /**
     * 进程退出兜底（best-effort，不抛异常）。
     * 会话进行中时停止采集并把已有内容写入本机历史，然后释放资源、状态归位。
     */
    fun shutdown() {
        // Never throws: any failure is logged and the TTS engine is still released afterwards.
        runCatching {
            // Idle, waiting-for-permission and stopping sessions only release resources; nothing
            // is saved for them.
            if (phase != Phase.RUNNING && phase != Phase.PAUSED && phase != Phase.CONNECTING) {
                cleanupResources()
                return@runCatching
            }
            stopTimers()
            // Computed before phase changes, since the running segment counts only while RUNNING.
            val durationMs = accumulatedMs +
                if (phase == Phase.RUNNING) System.currentTimeMillis() - segmentStartedAt else 0L
            // Captured before the reset below, so the record goes to the account that started the
            // session.
            val sessionOwner = sessionHistoryOwner ?: HistoryOwner.current(appContext)
            val cfg = config
            phase = Phase.STOPPING
            applyKeepScreenOn(false)
            val audioFile = runCatching { capture?.stop() }
                .onFailure { FLog.w("退出时关闭本地录音文件失败: ${it.javaClass.simpleName}") }
                .getOrNull()
            capture = null
            // 把已有字幕与录音写入会话启动时的归属账户
            persistKilledSession(sessionOwner, cfg, audioFile, durationMs)
            // With audio saving off the file was left out of the record and is removed here.
            if (audioFile != null && !persistAudioOnStop) runCatching { audioFile.delete() }
            recordFile = null
            stoppedCaptureFile = null
            runCatching { asr?.stop() }
            runCatching { asr?.close() }
            asr = null
            asrReady = false
            runCatching { translator?.close() }
            translator = null
            runCatching { audioFocus?.abandon() }
            audioFocus = null
            runCatching { mediaProjection?.stop() }
            mediaProjection = null
            TtsManager.stop()
            subtitles.clear()
            pendingRealtimeTranslations.clear()
            pendingLineLangs.clear()
            translationEnabled = false
            translationMeta = null
            sessionSummary = ""
            sessionHistoryOwner = null
            persistAudioOnStop = true
            config = null
            sessionId = ""
            billingSessionId = ""
            // Phase becomes IDLE last, after every field has been reset.
            phase = Phase.IDLE
        }.onFailure { FLog.w("shutdown 异常: ${it.javaClass.simpleName}") }
        // Released even after a failure, because the process is exiting.
        TtsManager.release()
    }
}
