/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM and scales each buffer by a gain that
 * depends on the mode. Each buffer then goes to the frame callback, to an optional WAV file and
 * into a throttled level callback. start() opens AudioRecord, attaches the platform noise, echo
 * and gain effects to its session, and launches a daemon thread running readLoop. stop() clears
 * the running flag, waits for that thread, closes the WAV file and releases everything. Mode
 * settings live in volatile fields, so setMode can change them from another thread while readLoop
 * reads them on each buffer.
 */
package com.altetix.translator.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import com.altetix.translator.util.FLog
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * 「模拟麦克风」采集源。
 *
 * · 用 AudioSource.VOICE_RECOGNITION 作为录音输入。
 * · 强制 16kHz 单声道 16-bit PCM。
 * · 按模式开启 NoiseSuppressor / AutomaticGainControl / AcousticEchoCanceler（设备支持时）。
 * · 按模式对 PCM 缓冲区做音量增益（饱和裁剪），不改系统麦克风设置：
 *     MEETING（会议）  增益 1.3× + 关闭降噪与回声消除
 *     NORMAL （普通）  增益 1.0×（原值）
 *     NOISY  （嘈杂）  增益 1.6× + 降噪
 *     FAR    （远麦）  增益 2.4× + 降噪
 * · 一路将 PCM 帧回调给调用方，一路写 WAV 落本地录音文件（指定了录音文件时）。
 */
class MicCaptureSource(
    private val recordFile: File?,
    private val onFrame: (ByteArray, Int) -> Unit,
    private val onLevel: (Float) -> Unit,
    mode: String = "normal"
) : CaptureSource {

    /**
     * Written by applyModeConfig and read by the capture thread on each buffer, hence volatile;
     * init applies the constructor's mode, so these defaults are overwritten before first use.
     */
    @Volatile private var activeMode: String = "normal"
    @Volatile private var gainFactor = 1.0f
    @Volatile private var wantNs = true
    @Volatile private var wantAec = true
    @Volatile private var wantAgc = true

    override val name = "mic"

    /**
     * Belongs to one start/stop cycle: set in start and nulled by releaseAll, which both stop and
     * the capture thread on a read failure can call; the null checks make a second release
     * harmless.
     */
    private var audioRecord: AudioRecord? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var gainControl: AutomaticGainControl? = null

    private var wav: WavWriter? = null
    private var thread: Thread? = null

    @Volatile private var running = false
    @Volatile private var paused = false
    /**
     * Counts only bytes delivered while not paused, so durationMs leaves out paused time.
     */
    @Volatile private var totalBytes = 0L
    @Volatile private var lastError: String? = null

    init {
        applyModeConfig(mode)
    }

    /** 运行中热切换录音模式（先应用配置，已启动的硬件效果同步切换）。 */
    fun setMode(mode: String) {
        // Only toggles effects that start already created; an effect skipped at start, because its
        // flag was false or the device lacked it, stays absent until the next start. Each toggle
        // is guarded separately so one failing effect does not block the others.
        applyModeConfig(mode)
        try { noiseSuppressor?.enabled = wantNs } catch (t: Throwable) {
            FLog.d("切换降噪失败: ${t.javaClass.simpleName}")
        }
        try { echoCanceler?.enabled = wantAec } catch (t: Throwable) {
            FLog.d("切换回声消除失败: ${t.javaClass.simpleName}")
        }
        try { gainControl?.enabled = wantAgc } catch (t: Throwable) {
            FLog.d("切换 AGC 失败: ${t.javaClass.simpleName}")
        }
        FLog.d("MicCapture 模式=$activeMode gain=$gainFactor ns=$wantNs aec=$wantAec agc=$wantAgc")
    }

    fun currentMode(): String = activeMode

    /** 按模式刷新增益 / 音频处理开关（会议 · 远距离 · 嘈杂 · 普通）*/
    private fun applyModeConfig(mode: String) {
        // Any unrecognised mode string falls back to "normal", so activeMode only ever holds one of the
        // four known names.
        when (mode) {
            "meeting" -> {
                activeMode = "meeting"
                gainFactor = 1.3f
                wantNs = false; wantAec = false; wantAgc = true
            }
            "far" -> {
                activeMode = "far"
                gainFactor = 2.4f
                wantNs = true; wantAec = false; wantAgc = true
            }
            "noisy" -> {
                activeMode = "noisy"
                gainFactor = 1.6f
                wantNs = true; wantAec = true; wantAgc = true
            }
            else -> {
                activeMode = "normal"
                gainFactor = 1.0f
                wantNs = true; wantAec = true; wantAgc = true
            }
        }
    }

    /** 就地提升 PCM 缓冲区音量（int16 LE，饱和裁剪）*/
    private fun applyGain(buf: ByteArray, len: Int) {
        val g = gainFactor
        // Unity gain would leave every sample unchanged, so the loop is skipped.
        if (g == 1.0f) return
        var i = 0
        // Stops at the last full byte pair, so an odd trailing byte is left untouched.
        while (i + 1 < len) {
            // Rebuilds a little-endian sample: the low byte is masked to 0..255 and the high byte
            // keeps its sign, so bytes 0x20, 0x4E give 20000.
            val s = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toShort()
            // Clamps instead of wrapping: at gain 1.6, 20000 becomes 32000, but 25000 would become
            // 40000 and is held at 32767.
            val amplified = (s * g).toInt().coerceIn(-32768, 32767)
            buf[i] = (amplified and 0xFF).toByte()
            buf[i + 1] = ((amplified shr 8) and 0xFF).toByte()
            i += 2
        }
    }

    override fun start(): Boolean {
        // Calling start again while running does nothing and reports success.
        if (running) return true

        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT
        )
        // A non-positive result is an error code, meaning this rate, channel and encoding
        // combination is not supported.
        if (minBuf <= 0) {
            lastError = "设备不支持 16kHz 单声道 PCM 录音"
            FLog.e("AudioRecord 参数不支持 minBuf=$minBuf")
            return false
        }

        // Keeps at least eight 640-byte frames of headroom: a minimum of 1280 bytes gives
        // max(2560, 5120) = 5120.
        val bufferSize = max(minBuf * 2, FRAME_BYTES * 8)
        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
            )
        } catch (t: Throwable) {
            FLog.e("AudioRecord 创建失败: ${t.javaClass.simpleName}")
            lastError = "无法打开麦克风: ${t.message ?: t.javaClass.simpleName}"
            null
        } ?: return false
        // 构建后检查 state
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            lastError = "麦克风初始化失败（可能被占用）"
            FLog.e("AudioRecord state=${record.state}")
            try { record.release() } catch (_: Throwable) {}
            return false
        }

        // 按模式应用音频处理
        try {
            // Effects attach to this recorder's session id, so they are created after the recorder
            // and before recording starts; create may return null, which leaves the field null.
            if (wantNs && NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(record.audioSessionId)?.apply { enabled = true }
            }
        } catch (t: Throwable) { FLog.d("NoiseSuppressor 不可用: ${t.javaClass.simpleName}") }
        try {
            if (wantAec && AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(record.audioSessionId)?.apply { enabled = true }
            }
        } catch (t: Throwable) { FLog.d("AEC 不可用: ${t.javaClass.simpleName}") }
        try {
            // Unlike the other two effects, AGC is created whenever it is available and its
            // enabled state follows wantAgc, so setMode can switch it later.
            if (android.media.audiofx.AutomaticGainControl.isAvailable()) {
                gainControl = android.media.audiofx.AutomaticGainControl.create(record.audioSessionId)
                    ?.apply { enabled = wantAgc }
            }
        } catch (t: Throwable) { FLog.d("AGC 不可用: ${t.javaClass.simpleName}") }

        // WAV 录音文件
        wav = recordFile?.let { WavWriter(it) }?.takeIf { it.open() }
        // wav is non-null here only if recordFile was given and open() succeeded; otherwise frames
        // are still delivered but not written.
        audioRecord = record

        totalBytes = 0L
        paused = false
        // running is set before startRecording, so the failure paths below rely on releaseAll to
        // reset it to false.
        running = true

        try {
            record.startRecording()
        } catch (t: Throwable) {
            FLog.e("startRecording 失败: ${t.javaClass.simpleName}")
            lastError = "启动录音失败: ${t.message ?: t.javaClass.simpleName}"
            wav?.close(); wav = null; releaseAll(); return false
        }
        // startRecording can return without throwing yet leave the recorder idle, so the recording
        // state is checked explicitly.
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            lastError = "录音未真正启动（可能被其他应用占用）"
            wav?.close(); wav = null; releaseAll(); return false
        }

        // Daemon, so a capture thread still running does not keep the process alive; maximum
        // priority keeps reads timely.
        thread = Thread({ readLoop() }, "fanyi-mic-capture").apply {
            priority = Thread.MAX_PRIORITY
            isDaemon = true
            start()
        }
        FLog.d("MicCapture 已启动 bufferSize=$bufferSize")
        return true
    }

    private fun readLoop() {
        // One 20 ms frame: 640 bytes is 320 samples at 16 kHz, 2 bytes each. The same array is
        // reused for every read and passed to onFrame, so the callback must copy any data it
        // keeps.
        val buf = ByteArray(FRAME_BYTES)
        var levelAcc = 0.0; var levelN = 0; var lastLevelT = 0L
        while (running) {
            val record = audioRecord ?: break
            val n = try {
                record.read(buf, 0, FRAME_BYTES)
            } catch (t: Throwable) {
                FLog.w("AudioRecord.read 异常: ${t.javaClass.simpleName}"); -1
            }
            // A negative count is an error code; the loop releases the recorder itself and exits,
            // which also clears running.
            if (n < 0) {
                FLog.w("AudioRecord.read 返回 $n，停止采集")
                lastError = "读取音频失败（code $n）"; releaseAll(); break
            }
            // running is checked again after the blocking read, so a buffer read during stop is
            // dropped.
            if (n == 0 || !running) continue
            // While paused the recorder keeps being drained, but nothing is counted, written or
            // reported.
            if (paused) continue

            totalBytes += n
            // 按模式对缓冲区做音量增益（再送识别与录音）
            if (gainFactor != 1.0f) applyGain(buf, n)
            wav?.write(buf, n)
            try { onFrame(buf, n) } catch (t: Throwable) { FLog.w("音频帧回调异常: ${t.javaClass.simpleName}") }

            levelAcc += rms(buf, n); levelN++
            val now = System.currentTimeMillis()
            // Averages RMS over about 100 ms of frames (roughly five) before reporting; lastLevelT
            // starts at 0, so the first frame reports at once.
            if (now - lastLevelT >= LEVEL_INTERVAL_MS) {
                val avg = if (levelN > 0) levelAcc / levelN else 0.0
                // Maps RMS to 0..1 with 0.06 as full scale: an average of 0.03 gives 0.5, and
                // anything from 0.06 up gives 1.0.
                val level = (avg / 0.06).coerceIn(0.0, 1.0).toFloat()
                try { onLevel(level) } catch (_: Throwable) {}
                lastLevelT = now; levelAcc = 0.0; levelN = 0
            }
        }
        FLog.d("MicCapture 读取线程退出，共 $totalBytes 字节")
    }

    /** 计算单声道 16-bit 缓冲区的 RMS（用于电平动画）*/
    private fun rms(buf: ByteArray, len: Int): Double {
        var sum = 0.0; var samples = 0
        var i = 0
        while (i + 1 < len) {
            val s = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toShort()
            // Divides by 32768, so the full-scale sample -32768 gives exactly 1.0.
            val v = abs(s.toInt()) / 32768.0
            sum += v * v; samples++; i += 2
        }
        // Empty or single-byte buffers yield 0 rather than dividing by zero.
        return if (samples == 0) 0.0 else sqrt(sum / samples)
    }

    override fun pause() { paused = true }
    override fun resume() { paused = false }
    override fun isPaused() = paused
    override fun bytesCaptured() = totalBytes
    /**
     * Two bytes per mono sample give 32000 bytes per second, so 64000 captured bytes report 2000
     * ms.
     */
    override fun durationMs() =
        totalBytes * 1000 / (SAMPLE_RATE * 2)
    fun sampleRate(): Int = SAMPLE_RATE

    override fun stop(): File? {
        running = false
        val t = thread
        thread = null
        // Skips the join when stop runs on the capture thread itself, which would otherwise wait
        // on itself; the join gives up after 1.5 s.
        if (t != null && t !== Thread.currentThread()) {
            try { t.join(1500) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        }
        // The WAV file is closed only after the reader has exited or the wait has ended, and the
        // File it returns becomes stop's result (null without a recording).
        val file = wav?.close()
        releaseAll()
        FLog.d("MicCapture 已停止，共 $totalBytes 字节 -> ${file?.name}")
        return file
    }

    private fun releaseAll() {
        try {
            audioRecord?.let { rec ->
                if (rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    try { rec.stop() } catch (t: Throwable) { FLog.w("AudioRecord.stop 异常: ${t.javaClass.simpleName}") }
                }
                rec.release()
            }
        } catch (t: Throwable) { FLog.w("AudioRecord.release 异常: ${t.javaClass.simpleName}") }
        audioRecord = null
        try { noiseSuppressor?.release() } catch (_: Throwable) {}
        try { echoCanceler?.release() } catch (_: Throwable) {}
        try { gainControl?.release() } catch (_: Throwable) {}
        noiseSuppressor = null; echoCanceler = null; gainControl = null
        // Clearing running here also ends readLoop when the release comes from the read-error
        // path.
        running = false
    }

    override fun lastError(): String? = lastError

    private fun timestamp(): AudioTimestamp? = null

    private companion object {
        const val TAG = "MicCapture"

        const val SAMPLE_RATE = 16000

        /** 麦克风输入通道配置（单声道）*/
        const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        /** PCM 编码（16-bit）*/
        const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT

        /** 单帧读取大小（≈20ms，640 字节）*/
        const val FRAME_BYTES = 640
        const val FRAME_MS = 20

        const val LEVEL_INTERVAL_MS = 100L
    }
}
