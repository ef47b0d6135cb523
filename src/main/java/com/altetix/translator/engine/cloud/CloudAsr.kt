/*
 * Streams 16-bit mono PCM from the caller to a recognition server over a WebSocket and turns the
 * server's JSON frames into listener callbacks for partial, final, translated and billing events.
 * Audio passes from write() into a replay ring and a pending buffer. A 20 ms pump on the worker
 * then takes chunks under sendLock, resamples them and copies them into every channel in
 * encodeForServer, and sends them as binary frames. handleServerMessage keeps the line-id state
 * that write() and flush() also change, and connectId makes callbacks from a replaced socket do
 * nothing. start() must come first, and no audio leaves until a Ready frame has been handled.
 * stop() drains, sends flush and end, and waits a bounded time, while handoff() closes without
 * waiting.
 */
package com.altetix.translator.engine.cloud

import android.os.SystemClock
import android.util.Log

import com.altetix.translator.engine.AsrLineLangs
import com.altetix.translator.engine.AsrTranslation
import com.altetix.translator.engine.AsrTranslationMeta
import com.altetix.translator.engine.EngineError
import com.altetix.translator.engine.StreamingAsr
import com.altetix.translator.engine.StreamingAsrListener
import com.altetix.translator.engine.util.Langs
import com.altetix.translator.engine.util.Pcm16
import com.altetix.translator.engine.util.Pcm16Resampler

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * 云端实时识别引擎。
 *
 * 协议：二进制 16-bit PCM little-endian 帧上行；
 * JSON 指令 {"type":"flush"/"end"/"handoff"} + 心跳 ping/pong；
 * 下行 ready/partial/final/translation/billing/error/finished。
 *
 * - 断线按 Backoff 退避重连，期间 onStatus("reconnecting")；Ready 后重放当前句音频
 * - 服务端 partial/final 缺 lineId 时本地补 `cloud-<seq>`
 * - 行语言透传给 [StreamingAsrListener.onLineLangs]
 * - 服务端 translation 事件 + partial/final 内嵌 translated 透传
 * - connectId 丢弃旧 socket 回调；listener 回调包 runCatching；send 失败上报
 * - 输入采样率与服务端不同时重采样，并按服务端声道数复制
 * - 活动 lineId 在 flush 复位，避免续写与下一句错位
 *
 * 线程模型：调用方线程调 [write]；ping 与音频 pump 在 worker 线程。
 */
class CloudAsr(
    private val baseUrl: String,
    private val token: String,
    sourceLang: String,
    /** 实时译文目标语言；空则默认 zh。 */
    targetLang: String = "zh",
    /** one_way / two_way。 */
    translationMode: String = "one_way",
    private val deviceId: String = "",
    /** 输入音频采样率；与服务端不同时在 ready 后重采样。 */
    private val sampleRateIn: Int = 16000,
    /** 计费会话 id，用于拼接 ASR 地址。 */
    private val billingSessionId: String = "",
) : StreamingAsr {

    /** 请求的源语言（已规范化）。 */
    private val lang: String = Langs.normalize(sourceLang)

    /** 实时译文目标语言；空则为 zh。 */
    private val tgtLang: String = Langs.normalize(targetLang).ifBlank { "zh" }

    /** one_way / two_way；非法值降 one_way。 */
    private val trMode: String = if (translationMode.trim().lowercase() == "two_way") {
        "two_way"
    } else {
        "one_way"
    }

    /**
     * Read and write timeouts of zero turn those timeouts off in OkHttp, so a long silent session
     * is not cut by the client. Only the connect is limited, to 15 s, and the 15 s ping keeps the
     * link busy.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Two threads let a blocking drain task run while the 20 ms pump keeps its schedule.
     * Both recurring tasks and every execute() call share this pool; audio goes out under
     * [sendLock], so a drain waits for an in-flight pump run.
     */
    private val worker: ScheduledExecutorService = Executors.newScheduledThreadPool(2) { r ->
        Thread(r, "cloud-asr").apply { priority = Thread.NORM_PRIORITY - 1 }
    }

    /**
     * Set by start() and read from OkHttp callback threads, worker threads and the caller thread,
     * hence volatile.
     */
    @Volatile private var listener: StreamingAsrListener? = null

    /**
     * Replaced on every connect() and set to null by stop(). Code that needs one socket across
     * several steps copies it to a local first.
     */
    @Volatile private var webSocket: WebSocket? = null

    /**
     * Becomes true only after a Ready frame passes the language check, and pumpAudio sends nothing
     * while it is false. Open, disconnect, 4003/4401 closes and handoff clear it.
     */
    @Volatile private var ready = false

    /** WebSocket 已建立，用于判定能否继续排空送 end。 */
    @Volatile private var wsOpen = false

    /**
     * Terminal flag set by stop() or handoff(). Socket callbacks, the scheduled tasks, write() and
     * the send loop all check it and do nothing once it is set.
     */
    @Volatile private var released = false

    /** 停止排空中：收音已停，但 ws 仍开着等服务端送完最后 final。 */
    @Volatile private var stopping = false

    /** stop 开始时刻；waitForFinalOrClose 用来判定是否已收到本轮 final。 */
    @Volatile private var stopBeganAtMs = 0L

    /** 最近一次收到 final 的时刻（含 stop 之后的排空 final）。 */
    @Volatile private var lastFinalAtMs = 0L

    /** 服务端已回 `finished`（发 end 后），waitForFinalOrClose 可提前收尾。 */
    @Volatile private var serverFinished = false

    /** 保证关停只执行一次。 */
    private val stopOnce = AtomicBoolean(false)

    /** 接力只执行一次；与 [stopOnce] 终局 stop 独立。 */
    private val handoffOnce = AtomicBoolean(false)

    /** stop 等待 final / finished / 连接关闭的信号。 */
    private val stopLock = ReentrantLock()
    /**
     * Signalled through wakeStopWaiter on each final, on Finished, and on socket failure or close,
     * so waitForFinalOrClose re-checks its exit conditions.
     */
    private val stopSignal: Condition = stopLock.newCondition()

    /**
     * Guards pendingSamples and pendingCount, which write() changes on the caller thread and the
     * pump and drain change on the worker.
     */
    private val pendingLock = Any()

    /** Held from taking audio to handing it to the socket, and while the resampler is swapped, so sends keep their order. */
    private val sendLock = Any()
    /**
     * FIFO of samples not yet sent, occupying indexes 0 until pendingCount. Consumers take from
     * the front and shift the rest down, and the array grows by doubling from 16000 up to
     * PENDING_CAP_SAMPLES.
     */
    private var pendingSamples = ShortArray(0)
    private var pendingCount = 0

    /**
     * Taken from the Ready frame, or 16000 when it gives none. Chunk sizes in the pump, drain and
     * replay are computed from this rate.
     */
    @Volatile private var serverRate = 16000

    /**
     * Number of copies of each mono sample that encodeForServer writes, from the Ready frame, or 1
     * when it gives none.
     */
    @Volatile private var serverChannels = 1

    /**
     * Null when the input rate equals the server rate. Only replaced inside sendLock while
     * handling Ready.
     */
    @Volatile private var resampler: Pcm16Resampler? = null

    /**
     * Failure and close of the same socket can both reach onDisconnected, and this flag lets only
     * one reconnect be scheduled. The scheduled task clears it when it runs.
     */
    @Volatile private var reconnectScheduled = false

    /** 每次 connect 递增；丢弃旧 socket 的回调，避免慢网时停止残影。 */
    private val connectId = AtomicLong(0)

    /** 用户主动断开（停止/接力）后不再自动重连。 */
    private val closedByUser = AtomicBoolean(false)

    /** 断线重连的 Backoff 步进，Ready 后归零。 */
    private val attempt = AtomicInteger(0)

    /** 服务端无 lineId 时合成 lineId 的序号，串联 partial/final。 */
    private val lineSeq = AtomicLong(0)

    /**
     * Id of the sentence now being spoken. write() claims it for the first audio after a reset,
     * and a flush, or a final for this id, clears it.
     */
    @Volatile private var currentLineId: String = ""

    /** The line a flush ended; an id-less final that follows the flush belongs to it. */
    @Volatile private var flushedLineId: String = ""

    /** 已终结的 lineId；重复 final 去重。 */
    private val finalizedLines = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * 当前句重放环（句终结即清）；重连 Ready 后补发未 final 的音频续识别。
     * 容量 160000 个样本。
     */
    private val replay = ShortRing(160000)

    /** pending 队列上限（样本数）：超过则丢最旧。 */
    private val PENDING_CAP_SAMPLES: Int = 480000

    /** 发送队列软上限：超过则 pump 一次取 4 倍块，并节流记日志。 */
    private val MAX_WS_QUEUE_BYTES: Int = 2 * 1024 * 1024

    /** 发送队列硬上限：超过则放弃本批剩余分片。 */
    private val HARD_QUEUE_BYTES: Int = 8 * 1024 * 1024

    /** 合成 lineId：cloud-<n>。 */
    private fun nextLineId(): String = "cloud-${lineSeq.get() + 1}"

    /**
     * Each validation failure reports an error and returns before any connect or scheduling, so
     * the pump never runs and write() only buffers. On success it connects, then starts the
     * heartbeat and the pump on the worker.
     */
    override fun start(listener: StreamingAsrListener) {
        this.listener = listener
        // Langs.AUTO skips the support check.
        if (lang != Langs.AUTO && !Langs.isSupported(lang)) {
            emitError(
                EngineError("LANG_UNSUPPORTED", "不支持的语言代码「$lang」"),
            )
            return
        }
        if (token.isBlank()) {
            emitError(
                EngineError(
                    "CLOUD_NOT_CONFIGURED",
                    "云端模式需要访问令牌，请在设置中填写服务器地址与令牌",
                    recoverable = true,
                ),
            )
            return
        }
        // The same URL is rebuilt for each reconnect. A null means the base address could not be
        // turned into a stream URL.
        val wsUrl = ServerUrls.asrStreamUrl(baseUrl, lang, sampleRateIn, deviceId, billingSessionId, tgtLang, trMode)
        if (wsUrl == null) {
            emitError(
                EngineError(
                    "CLOUD_NOT_CONFIGURED",
                    "云端服务器地址无效：$baseUrl",
                    recoverable = true,
                ),
            )
            return
        }
        listener.onStatus("connecting", null)
        connect(wsUrl)
        // 心跳：每 15s 发 ping，防空闲断链。
        worker.scheduleAtFixedRate(
            {
                // Returning skips just this tick. The schedule itself ends when stop or handoff
                // shuts the worker down.
                if (released) return@scheduleAtFixedRate
                // A scheduled executor stops repeating a task after it throws, so exceptions are
                // swallowed to keep the heartbeat alive.
                runCatching { webSocket?.send("""{"type":"ping"}""") }
            },
            15,
            15,
            TimeUnit.SECONDS,
        )
        // 音频 pump：每 20ms 一拍。
        worker.scheduleWithFixedDelay(
            {
                if (released) return@scheduleWithFixedDelay
                // Fixed delay means the next run starts 20 ms after this one ends, so a slow send
                // does not stack up runs. Holding sendLock keeps pump output ordered against
                // replay and drain.
                runCatching { synchronized(sendLock) { pumpAudio() } }
            },
            20,
            20,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Each call takes a new connectId that the listener below captures as myId. Any callback whose
     * myId no longer matches belongs to a superseded socket and is ignored.
     */
    private fun connect(wsUrl: String) {
        val myId = connectId.incrementAndGet()
        val request = Request.Builder()
            .url(wsUrl)
            .header("Authorization", "Bearer $token")
            .build()
        // Returns at once. The callbacks below run later on OkHttp's threads.
        webSocket = http.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // A socket that opens after release, or after a newer connect, is closed with
                    // a normal code and changes no state.
                    if (released || myId != connectId.get()) {
                        runCatching { webSocket.close(1000, "stale") }
                        return
                    }
                    wsOpen = true
                    // An open socket is not yet usable, because rate, channels and language come
                    // in the server's Ready frame.
                    ready = false // 等服务端 ready 帧才算就绪（带回实际格式）
                    listener?.onStatus("connected", null)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (released || myId != connectId.get()) return
                    handleServerMessage(text)
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // 二进制下行忽略。
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Only the current socket may clear wsOpen. The waiter is woken in every case
                    // so a pending stop re-checks.
                    if (myId == connectId.get()) wsOpen = false
                    wakeStopWaiter()
                    if (released || myId != connectId.get()) return
                    // Falls back to the exception's class name when it has no message.
                    onDisconnected(t.message ?: t.javaClass.simpleName)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answer the server's close frame, so OkHttp reports onClosed with its code.
                    runCatching { webSocket.close(code, null) }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (myId == connectId.get()) wsOpen = false
                    wakeStopWaiter()
                    // Codes 4003 and 4401 skip onDisconnected, so no reconnect is scheduled for
                    // them. Any other close code goes through the backoff path.
                    if (released || myId != connectId.get()) return
                    // 4401/4003 不自动重连，防错误循环。
                    when (code) {
                        4003 -> {
                            ready = false
                            // The close reason becomes the user-visible message. A blank reason
                            // gets the default text.
                            listenTerminalBalance(reason)
                        }
                        4401 -> {
                            ready = false
                            listener?.onStatus("error", "登录已失效，请重新登录")
                            emitError(
                                EngineError(
                                    "UNAUTHORIZED",
                                    "登录已失效，请重新登录后使用",
                                    recoverable = true,
                                ),
                            )
                        }
                        else -> onDisconnected("连接已关闭（$code $reason）")
                    }
                }
            },
        )
    }

    /** 解析服务端文本帧并分发事件。 */
    private fun handleServerMessage(text: String) {
        // ServerMessageParser maps one text frame to a ServerMessage case. Pong and Unknown are
        // ignored.
        when (val msg = ServerMessageParser.parse(text)) {
            is ServerMessage.Ready -> {
                // A missing or non-positive rate or channel count falls back to 16000 Hz and 1
                // channel. For example, Ready with sampleRate 0 is treated as 16 kHz.
                val rate = if (msg.sampleRate > 0) msg.sampleRate else 16000
                val channels = if (msg.channels > 0) msg.channels else 1
                serverRate = rate
                serverChannels = channels
                // The resampler is swapped under sendLock, before ready, so no encodeForServer call
                // runs with the old one or in the middle of the swap.
                synchronized(sendLock) {
                    if (!released) {
                        // With 48000 Hz input and a 16000 Hz server, a 48000→16000 resampler is
                        // used. With equal rates it is null, and samples pass through unchanged.
                        resampler = if (rate != sampleRateIn) {
                            Pcm16Resampler(sampleRateIn, rate)
                        } else {
                            null
                        }
                    }
                }
                // 服务端回显语言与请求语言都明确（非空、非 auto）且不同 → 报错，不进入就绪。
                val serverLang = msg.language.trim().lowercase()
                // For example, a request for "en" answered with "ja" reports a mismatch. The
                // return leaves ready false and attempt unchanged, so the pump sends nothing and
                // audio stays in pending, capped as write() allows.
                val requested = Langs.normalize(lang)
                if (serverLang.isNotEmpty() && requested.isNotEmpty()
                    && requested != "auto" && serverLang != "auto"
                    && serverLang != requested
                ) {
                    emitError(
                        EngineError(
                            code = "ASR_LANGUAGE_MISMATCH",
                            message = "识别语言未按选择生效（请求 $requested，服务端 $serverLang）",
                            recoverable = true,
                        ),
                    )
                    return
                }
                // 重连恢复：重放当前未 final 句的缓冲音频续识别（先于 ready，免得 pump 抢发同一段）。
                replayCurrentSentence()
                ready = true
                // The next disconnect starts backoff from step 0 again.
                attempt.set(0) // Ready 即会话可用，退避步进归零
                // Blank fields in the Ready frame fall back to the requested mode and languages,
                // so the listener always gets a complete description.
                runCatching {
                    listener?.onTranslationMeta(
                        AsrTranslationMeta(
                            enabled = msg.translationEnabled,
                            engine = msg.translationEngine.ifBlank { "soniox" },
                            mode = msg.translationMode.ifBlank { trMode },
                            sourceLang = msg.translationSourceLang.ifBlank { lang },
                            targetLang = msg.translationTargetLang.ifBlank { tgtLang },
                        ),
                    )
                }
                listener?.onStatus(
                    "ready",
                    "服务端识别就绪（${msg.provider.ifBlank { "unknown" }}，" +
                        "语言=${serverLang.ifBlank { "auto" }}，${serverRate}Hz/${serverChannels}ch" +
                        "，实时译文=${
                            if (msg.translationEnabled) {
                                "${msg.translationEngine.ifBlank { "soniox" }}/$trMode"
                            } else {
                                "未启用"
                            }
                        }）",
                )
            }
            is ServerMessage.Partial -> {
                // The lambda gives the local id used when the frame carries none: the sentence id
                // that write() claimed, or the next synthetic id if none was claimed yet.
                val lineId = ServerMessageParser.resolveLineId(msg.lineId) { currentLineId.ifBlank { nextLineId() } }
                // 先送行语言与译文，再送原文 partial。
                emitLineLangs(lineId, msg.language, msg.translatedLang)
                emitTranslation(lineId, msg.translated, msg.translationEngine, isFinal = false)
                listener?.onPartial(lineId, msg.text, msg.speaker, msg.speakerLabel)
            }
            is ServerMessage.Final -> {
                // The flushed line is preferred because write() may already have claimed a new
                // currentLineId after a flush. For example, flush moves cloud-1 to flushedLineId,
                // new audio claims cloud-2, and a late id-less final still lands on cloud-1.
                val lineId = ServerMessageParser.resolveLineId(msg.lineId) {
                    flushedLineId.ifBlank { currentLineId.ifBlank { nextLineId() } }
                }
                // The flushed line is closed by its final, whether that final names it or not.
                if (lineId == flushedLineId) flushedLineId = ""
                // A set add returns false for an id already finalized, which marks the final as a
                // duplicate.
                val isNew = finalizedLines.add(lineId)
                // Sentence state resets when the final is for the active line, whether the server
                // echoes its id or sends none.
                if (lineId == currentLineId) {
                    currentLineId = ""
                    lineSeq.incrementAndGet()
                    replay.clear()
                }
                // 重复 final：不再重复回调 LineLangs / translation / onFinal。
                if (isNew) emitLineLangs(lineId, msg.language, msg.translatedLang)
                if (isNew) emitTranslation(lineId, msg.translated, msg.translationEngine, isFinal = true)
                // A final with blank text still updates dedupe and timing but produces no onFinal.
                val trimmed = msg.text.trim()
                if (isNew && trimmed.isNotEmpty()) {
                    listener?.onFinal(
                        lineId, trimmed, msg.startMs, msg.endMs,
                        lang = lang, speaker = msg.speaker, speakerLabel = msg.speakerLabel,
                    )
                }
                // Any final counts here, duplicates included, because waitForFinalOrClose only
                // compares this time with the stop start.
                lastFinalAtMs = SystemClock.elapsedRealtime()
                wakeStopWaiter()
            }
            is ServerMessage.Translation -> {
                // A translation frame needs both a line id and text. It is always reported as
                // final.
                if (msg.lineId.isNotBlank() && msg.text.isNotBlank()) {
                    emitTranslation(msg.lineId, msg.text, msg.translationEngine, isFinal = true)
                }
            }
            is ServerMessage.Billing -> Unit.also {
                runCatching { listener?.onBilling(msg.minutesLeft) }
            }
            is ServerMessage.Error -> {
                // 错误码映射为统一代码；无消息时给出通用提示。
                val code = mapCloudCode(msg.code)
                val text = msg.message.ifBlank { "云端识别错误（${msg.code}）" }
                emitError(EngineError(code, text, recoverable = false))
            }
            ServerMessage.Pong -> Unit
            // Lets a stop waiting after end return before its deadline.
            ServerMessage.Finished -> {
                serverFinished = true
                wakeStopWaiter()
            }
            ServerMessage.Unknown -> Unit
        }
    }

    /** Ready 后（含重连）把当前句缓冲重放给服务端，续识别旧录段。 */
    private fun replayCurrentSentence() {
        // An empty ring, which is the state after a flush or a final for the active line, means
        // nothing is replayed.
        val snap = replay.snapshot()
        if (snap.size == 0) return
        // The replayed samples are the newest written; drop their still-pending copy so none goes out twice.
        synchronized(pendingLock) { pendingCount -= minOf(pendingCount, snap.size) }
        // Sent here, before ready, so no pump run can put live audio ahead of the flush and replay.
        synchronized(sendLock) {
            if (released) return
            runCatching {
                val bytes = encodeForServer(snap)
                // Inside sendLock the flush frame goes out before the replayed audio, and both go
                // out before any later pump output.
                webSocket?.send("""{"type":"flush"}""")
                // Each frame carries CHUNK_MS of audio in every channel. At 16 kHz stereo that is
                // 1280 × 2 = 2560 bytes.
                sendBinaryFrames(bytes, bytesForMs(serverRate, CHUNK_MS) * serverChannels.coerceAtLeast(1))
            }
        }
    }

    /**
     * 分钟数不足：不走 onDisconnected 自动重连，报 recoverable 错误供 UI 提示充值。
     */
    private fun listenTerminalBalance(reason: String) {
        // Reports the balance problem as a recoverable error without reconnecting.
        val msg = reason.trim().ifBlank { "分钟数不足，请充值（请先兑换或购买时长）" }
        listener?.onStatus("error", msg)
        emitError(EngineError("INSUFFICIENT_BALANCE", msg, recoverable = true))
    }

    /** 断线后按退避调度重连。 */
    private fun onDisconnected(reason: String) {
        // closedByUser is set by stop() and handoff().
        if (released || closedByUser.get()) return // 用户停止/接力后不再重连
        ready = false
        wsOpen = false
        // A second report for the same outage returns here, after clearing ready and wsOpen.
        if (reconnectScheduled) return
        reconnectScheduled = true
        // The step grows by one per outage until a Ready resets it. Backoff.delayMs turns it into
        // milliseconds.
        val delay = Backoff.delayMs(attempt.getAndIncrement())
        listener?.onStatus(
            "reconnecting",
            "连接中断（$reason），${String.format("%.1f", delay / 1000.0)} 秒后重连",
        )
        emitError(
            EngineError("NETWORK_ERROR", "云端识别连接中断：$reason（自动重连中）", recoverable = false),
        )
        // A stop can shut the worker down while the callbacks above run; the rejection must not escape to OkHttp's thread.
        runCatching { worker.schedule(
            {
                // Cleared first so that a failure of the new connection can schedule the next
                // attempt.
                reconnectScheduled = false
                if (released || closedByUser.get()) return@schedule
                // If the URL cannot be built, no connect happens and nothing schedules another
                // attempt.
                val wsUrl = ServerUrls.asrStreamUrl(baseUrl, lang, sampleRateIn, deviceId, billingSessionId, tgtLang, trMode)
                if (wsUrl != null) {
                    listener?.onStatus("connecting", null)
                    connect(wsUrl)
                }
            },
            delay,
            TimeUnit.MILLISECONDS,
        ) }
    }

    /** 写入 16-bit PCM little-endian 音频：进重放环并排入 pending 队列，由 pump 发送。 */
    override fun write(pcm16le: ByteArray, length: Int) {
        // Audio is ignored after stop or handoff, and fewer than 2 bytes cannot form one 16-bit
        // sample.
        if (released || stopping || length < 2) return
        // The byte count is clamped so a length beyond the array cannot be read.
        val n = length.coerceAtMost(pcm16le.size)
        val shorts = Pcm16.toShorts(pcm16le, n)
        if (shorts.isEmpty()) return
        // The ring gets the samples before pending is capped, so a replay after reconnect can
        // still hold audio that pending dropped.
        replay.write(shorts, 0, shorts.size)
        // 新句首段音频到来时预占合成 lineId。
        if (currentLineId.isBlank()) {
            currentLineId = nextLineId()
        }
        var overCap = false
        synchronized(pendingLock) {
            // 限流：超上限丢最旧（保留最新音频）。
            if (pendingCount + shorts.size > PENDING_CAP_SAMPLES) {
                val drop = pendingCount + shorts.size - PENDING_CAP_SAMPLES
                // When the incoming block alone exceeds the cap, nothing pending is kept.
                val keep = (pendingCount - drop).coerceAtLeast(0)
                if (keep > 0) System.arraycopy(pendingSamples, drop, pendingSamples, 0, keep)
                pendingCount = keep
                overCap = true
            }
            val need = pendingCount + shorts.size
            if (need > pendingSamples.size) {
                // Growth doubles from 16000 until it covers the need, then is capped. For example,
                // a need of 20000 on an empty buffer yields 32000.
                var cap = if (pendingSamples.isEmpty()) 16000 else pendingSamples.size * 2
                while (cap < need) cap *= 2
                if (cap > PENDING_CAP_SAMPLES) cap = PENDING_CAP_SAMPLES
                pendingSamples = pendingSamples.copyOf(cap)
            }
            val room = pendingSamples.size - pendingCount
            // If the incoming block is larger than the capped array, the samples past the room are
            // dropped.
            val copy = shorts.size.coerceAtMost(room)
            if (copy > 0) {
                System.arraycopy(shorts, 0, pendingSamples, pendingCount, copy)
                pendingCount += copy
            }
        }
        // The catching_up status is sent from the caller's thread at most once per 3000 ms.
        if (overCap) {
            val now = SystemClock.elapsedRealtime()
            // 超上限时节流提示 catching_up。
            if (now - lastCatchingUpAt > CATCHING_UP_THROTTLE_MS) {
                lastCatchingUpAt = now
                listener?.onStatus("catching_up", "网络较慢，正在追赶…")
            }
        }
    }

    /**
     * Read and written only inside the pump, which runs under sendLock.
     */
    private var lastPumpAtMs = 0L

    @Volatile private var lastCongestionLogAt = 0L

    /** 最近一次提示 catching_up 的时刻。 */
    @Volatile private var lastCatchingUpAt = 0L

    /**
     * Must run under sendLock. It takes at most one batch from pending per tick and sends it on
     * the socket it checked.
     */
    private fun pumpAudio() {
        if (released || stopping || !ready) return
        val ws = webSocket ?: return
        if (!wsOpen) return
        val now = SystemClock.elapsedRealtime()
        // For example, 16000 Hz × 40 ms / 1000 gives 640 samples per chunk.
        val chunkSamples = msToSamples(serverRate, CHUNK_MS)

        // 不足一块且距上次发送不足 CHUNK_MS 时先攒着，避免高频发小块。
        val take: ShortArray
        synchronized(pendingLock) {
            if (pendingCount <= 0) return
            // Above the 2 MB soft queue limit, a tick takes up to four chunks, which is 2560
            // samples at 16 kHz, so the backlog shrinks faster.
            val cap = if (ws.queueSize() > MAX_WS_QUEUE_BYTES) {
                chunkSamples * 4
            } else {
                chunkSamples
            }
            // Less than a chunk waits until CHUNK_MS has passed since the last send. For example,
            // 300 samples with the last send 25 ms ago are held, and at 45 ms they are sent.
            if (pendingCount < chunkSamples && now - lastPumpAtMs < CHUNK_MS) return
            val n = pendingCount.coerceAtMost(cap)
            take = ShortArray(n)
            System.arraycopy(pendingSamples, 0, take, 0, n)
            val remain = pendingCount - n
            if (remain > 0) {
                System.arraycopy(pendingSamples, n, pendingSamples, 0, remain)
            }
            pendingCount = remain
        }
        // Updated only when samples are actually taken.
        lastPumpAtMs = now

        val pcm = encodeForServer(take)
        // The 320-byte floor keeps frames from being tiny at very low server rates.
        sendBinaryFrames(pcm, bytesForMs(serverRate, CHUNK_MS).coerceAtLeast(320), ws)
    }

    /**
     * Splits the bytes into frames of chunkBytes. It uses the given socket, else the current one,
     * and returns early when released or when the queue passes the hard limit.
     */
    private fun sendBinaryFrames(pcm: ByteArray, chunkBytes: Int, ws: WebSocket? = null) {
        val socket = ws ?: webSocket ?: return
        if (pcm.isEmpty()) return
        // 发送队列超硬上限时放弃本批剩余分片（防 OOM）；超软上限只记日志。
        var offset = 0
        while (offset < pcm.size) {
            if (released) return
            val queue = socket.queueSize()
            // Above 8 MB the rest of this batch is dropped and not returned to pending. The
            // warning shares the 5000 ms throttle with the soft-limit warning.
            if (queue > HARD_QUEUE_BYTES) {
                val now = SystemClock.elapsedRealtime()
                if (now - lastCongestionLogAt > CONGESTION_LOG_THROTTLE_MS) {
                    lastCongestionLogAt = now
                    Log.w(
                        "Fanyi",
                        "云端发送队列 ${queue / 1024}KB，丢弃当前分片等待恢复",
                    )
                }
                return
            }
            if (queue > MAX_WS_QUEUE_BYTES) {
                val now = SystemClock.elapsedRealtime()
                if (now - lastCongestionLogAt > CONGESTION_LOG_THROTTLE_MS) {
                    lastCongestionLogAt = now
                    Log.w(
                        "Fanyi",
                        "云端发送缓冲偏高 ${queue / 1024}KB，合并发送中",
                    )
                }
            }
            val len = chunkBytes.coerceAtMost(pcm.size - offset)
            // A single trailing byte is not sent.
            if (len < 2) return
            var sent = false
            // OkHttp's send returns false instead of queuing when the socket is closing, closed,
            // failed or its outgoing buffer is full. A thrown exception also leaves sent false.
            runCatching {
                val slice = pcm.copyOfRange(offset, offset + len)
                sent = socket.send(ByteString.of(*slice))
            }
            // One failed frame reports a non-recoverable network error and ends the batch, and the
            // frames after it are not sent.
            if (!sent) {
                emitError(
                    EngineError(
                        "NETWORK_ERROR",
                        "音频发送失败（连接不可用），等待自动重连",
                        recoverable = false,
                    ),
                )
                return
            }
            offset += len
        }
    }

    /**
     * Treats input as mono at sampleRateIn, resamples it when a resampler is set, then interleaves
     * copies. For example, with 2 channels, samples [a, b] become [a, a, b, b].
     */
    private fun encodeForServer(input: ShortArray): ByteArray {
        val resampler = resampler
        val mono = if (resampler != null) {
            val mono16 = Pcm16.toBytes(input)
            val resampledMono16 = resampler.process(mono16, mono16.size)
            Pcm16.toShorts(resampledMono16, resampledMono16.size)
        } else {
            input
        }
        val channels = serverChannels.coerceAtLeast(1)
        if (channels == 1) return Pcm16.toBytes(mono)
        val interleaved = ShortArray(mono.size * channels)
        var idx = 0
        for (sample in mono) {
            repeat(channels) {
                interleaved[idx++] = sample
            }
        }
        return Pcm16.toBytes(interleaved)
    }

    /**
     * The flush frame goes out later on the worker, but the line state changes at once on the
     * caller's thread. Audio written after this returns belongs to a new sentence.
     */
    override fun flush() {
        if (released) return
        worker.execute {
            runCatching { webSocket?.send("""{"type":"flush"}""") }
        }
        // Kept so a late final without an id is attributed to the sentence that just ended.
        flushedLineId = currentLineId
        currentLineId = ""
        lineSeq.incrementAndGet()
        replay.clear() // 句已终结，环与 line 复位
    }

    /**
     * 接力：
     * - 丢弃 pending + 环，发 handoff 帧后短暂延迟关 WS（不发 end → 不等服务端最后 final）。
     * - 不碰 [stopLock]/waitForFinalOrClose：接力不阻塞调用线程。
     * - [stopping]→true：堵住 write/pump；[released]→true：堵住重连/送音频。
     * 幂等由 [handoffOnce] 保证。
     */
    override fun handoff() {
        // Does nothing after release, and handoffOnce lets only the first call proceed.
        if (released) return
        if (!handoffOnce.compareAndSet(false, true)) return
        // Set before the socket closes, so its close callback cannot start a reconnect.
        closedByUser.set(true) // 防关 WS 后 onClosed 触发自动重连
        stopping = true
        val ws = webSocket
        runCatching { ws?.send(HANDOFF_FRAME) }
        // 丢弃残余音频。
        released = true
        wsOpen = false
        ready = false
        replay.clear()
        synchronized(pendingLock) { pendingCount = 0 }
        // 延迟 120ms 再关，让在途帧发出。
        if (ws != null) {
            runCatching {
                worker.schedule(
                    {
                        runCatching { ws.close(1000, "handoff") }
                        runCatching { worker.shutdown() }
                    },
                    120,
                    TimeUnit.MILLISECONDS,
                )
            }.onFailure {
                runCatching { ws.close(1000, "handoff") }
                runCatching { worker.shutdownNow() }
            }
        } else {
            // With no socket there is nothing to close, and the worker is stopped immediately.
            runCatching { ws?.close(1000, "handoff") }
            runCatching { worker.shutdownNow() }
        }
    }

    /** close 前先排空残缓冲 + flush + end，最多等 3.5s 收最后 final；重复调用无害。 */
    override fun stop() {
        // Only the first call runs. A call after handoff() returns at once because released is
        // already set.
        if (released) return
        if (!stopOnce.compareAndSet(false, true)) return
        closedByUser.set(true) // 停止后不再自动重连
        val ws = webSocket
        // The drain, end and wait happen only on an open, ready session. Otherwise the method goes
        // straight to closing and drops pending audio.
        if (ws != null && wsOpen && ready) {
            // Blocks write() and the pump. The drain below sends directly through sendPendingNow.
            stopping = true
            stopBeganAtMs = SystemClock.elapsedRealtime()
            // The remaining audio goes out before the flush and end frames, so the server gets it
            // before being told to finish.
            drainPendingAudio(ws)
            runCatching { ws.send("""{"type":"flush"}""") }
            runCatching { ws.send("""{"type":"end"}""") }
            // 有界等本轮 final / finished / 墙钟上限 / ws 关闭。
            waitForFinalOrClose()
        }
        // released 在此置位，堵住残留回调。
        released = true
        // The shared state is cleared after the wait, so late finals can still be delivered during
        // it.
        wsOpen = false
        runCatching { ws?.close(1000, "session end") }
        // Dropping the reference keeps any later call from using the closed socket.
        webSocket = null
        // Interrupts the worker and ends the ping and pump schedules. Because of the drain and the
        // wait, the caller's thread can block for up to about 4.3 s.
        runCatching { worker.shutdownNow() }
        replay.clear()
        synchronized(pendingLock) { pendingCount = 0 }
    }

    /** 阻塞至收到本轮 final、服务端 finished、墙钟上限到或 ws 关闭；绝不无限 await。
     *  从 stop 开始时刻起算；wakeStopWaiter 唤醒后重新判定。 */
    private fun waitForFinalOrClose() {
        // The deadline counts from the start of the stop, so drain time is taken out of the 3500
        // ms. For example, an 800 ms drain leaves up to 2700 ms of waiting.
        val deadline = stopBeganAtMs + STOP_FINAL_WAIT_MS
        stopLock.withLock {
            while (true) {
                val now = SystemClock.elapsedRealtime()
                // True if any final arrived after the stop began.
                val hadFinal = lastFinalAtMs >= stopBeganAtMs
                // CloudStopLogic.shouldWait decides from the socket state, Finished, hadFinal and
                // the remaining milliseconds. A false result ends the wait.
                if (!CloudStopLogic.shouldWait(wsOpen, serverFinished, hadFinal, deadline - now)) return
                try {
                    // await returns on a signal, on timeout or spuriously, and the loop re-checks
                    // each time.
                    stopSignal.await(deadline - now, TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag for the caller and stops waiting.
                    Thread.currentThread().interrupt()
                    return
                }
            }
        }
    }

    /**
     * Wakes every thread waiting in waitForFinalOrClose so it re-evaluates.
     */
    private fun wakeStopWaiter() {
        stopLock.withLock { stopSignal.signalAll() }
    }

    /** 停止前把 pending 音频交给 worker 发完，最多等 800ms。 */
    private fun drainPendingAudio(socket: WebSocket) {
        // Lets stop() wait for the worker's drain with a bounded timeout.
        val latch = CountDownLatch(1)
        // 排空在与 pump 同一 worker 上排队，排在在途 pump 之后，残尾不会抢在旧块前发。
        try {
            // Holding sendLock makes the drain wait for a pump run already in flight, so frames
            // keep their order.
            worker.execute {
                runCatching { synchronized(sendLock) { sendPendingNow(socket) } }
                latch.countDown()
            }
        } catch (_: Throwable) {
            // worker 不可用：在当前线程直接发送一次。
            runCatching { sendPendingNow(socket) }
            return
        }
        // Waits at most 800 ms. After that, stop() sends flush and end even if the drain is still
        // sending.
        runCatching { latch.await(DRAIN_TIMEOUT_MS, TimeUnit.MILLISECONDS) }
    }

    /** 一次性把 pending 编码发出（排空用，无节流）。 */
    private fun sendPendingNow(socket: WebSocket) {
        // Takes everything pending at once and sends it in CHUNK_MS frames, without the pump's
        // batching.
        val take: ShortArray
        synchronized(pendingLock) {
            if (pendingCount <= 0) return
            take = ShortArray(pendingCount)
            System.arraycopy(pendingSamples, 0, take, 0, pendingCount)
            pendingCount = 0
        }
        val pcm = encodeForServer(take)
        // 按 CHUNK_MS 分片发送。
        sendBinaryFrames(pcm, bytesForMs(serverRate, CHUNK_MS).coerceAtLeast(320), socket)
    }

    /**
     * Closing runs the full stop sequence and can block like stop().
     */
    override fun close() {
        stop()
    }

    /**
     * Integer math, so the result rounds down. For example, 16000 × 40 / 1000 = 640 and 44100 × 40
     * / 1000 = 1764.
     */
    private fun msToSamples(rate: Int, ms: Int): Int =
        rate * ms / 1000

    /**
     * Two bytes per 16-bit sample for one channel. Callers multiply by channels where needed.
     */
    private fun bytesForMs(rate: Int, ms: Int): Int =
        msToSamples(rate, ms) * 2

    /**
     * Matching ignores case. For example, "auth_failed" becomes CLOUD_AUTH_FAILED, an unknown
     * "quota" becomes QUOTA, and a blank code becomes CLOUD_ASR_UNAVAILABLE.
     */
    private fun mapCloudCode(code: String): String = when (code.uppercase()) {
        "ASR_PROVIDER_NOT_CONFIGURED", "ASR_UNAVAILABLE", "PROVIDER_ERROR" ->
            "CLOUD_ASR_UNAVAILABLE"
        "UNAUTHORIZED", "AUTH_FAILED", "401", "403" -> "CLOUD_AUTH_FAILED"
        "NETWORK_ERROR" -> "NETWORK_ERROR"
        "TIMEOUT" -> "TIMEOUT"
        else -> code.ifBlank { "CLOUD_ASR_UNAVAILABLE" }.uppercase()
    }

    /** listener 回调异常不外抛。 */
    private fun emitError(e: EngineError) {
        runCatching { listener?.onError(e) }
    }

    /**
     * Nothing is sent without a line id or when both languages are blank. Values are trimmed and
     * lowercased.
     */
    private fun emitLineLangs(lineId: String, language: String, translatedLang: String) {
        if (lineId.isBlank()) return
        if (language.isBlank() && translatedLang.isBlank()) return
        runCatching {
            listener?.onLineLangs(
                AsrLineLangs(
                    lineId = lineId,
                    language = language.trim().lowercase(),
                    translatedLang = translatedLang.trim().lowercase(),
                ),
            )
        }
    }

    /**
     * Blank translations are skipped, and a blank engine name gets the default.
     */
    private fun emitTranslation(lineId: String, translated: String, engine: String, isFinal: Boolean) {
        val text = translated.trim()
        if (lineId.isBlank() || text.isEmpty()) return
        runCatching {
            listener?.onTranslation(
                AsrTranslation(
                    lineId = lineId,
                    text = text,
                    engine = engine.ifBlank { "soniox" },
                    final = isFinal,
                ),
            )
        }
    }

    private companion object {
        const val HANDOFF_FRAME = """{"type":"handoff"}"""
        /** 音频发包粒度（毫秒）。 */
        const val CHUNK_MS = 40
        /** 停止时等待最后 final 的墙钟上限。 */
        const val STOP_FINAL_WAIT_MS = 3500L
        /**
         * Upper bound on how long stop() waits for the worker's drain.
         */
        const val DRAIN_TIMEOUT_MS = 800L
        /** write 侧超上限时 catching_up 提示的节流间隔。 */
        const val CATCHING_UP_THROTTLE_MS = 3000L
        /**
         * Shared by the soft and hard queue warnings, so together they log at most once per 5 s.
         */
        const val CONGESTION_LOG_THROTTLE_MS = 5000L
    }
}
