/*
 * Captures audio that other apps play through a MediaProjection, converts it to 16 kHz mono 16-bit
 * PCM and passes each converted block to onFrame, optionally also writing it to a WAV file.
 * start() picks the first recorder format the device accepts, resets the counters and launches a
 * daemon thread running readLoop(). That thread reads a block, measures its RMS, resamples it and
 * reports a 0..1 level to onLevel about every 100 ms. pause() only gates processing: the recorder
 * is still drained while paused, so paused audio is dropped rather than buffered. stop(), or a
 * failed read, tears the recorder down through releaseAll(), which also clears running so the loop
 * exits.
 */
package com.altetix.translator.audio

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import com.altetix.translator.util.FLog
import java.io.File

/**
 * 系统声音采集源（基于 AudioPlaybackCapture）。
 *
 * ### 设计要点
 * 1.  **始终走 16 kHz 单声道管道**
 *     读到的数据先按目标采样率 + 声道数降到 16k mono，再回调给 [onFrame]。
 *
 * 2.  **启动状态校验**
 *     `AudioRecord.startRecording()` 之后显式检查 `recordingState`，不是 RECORDING 时立刻释放并返回失败。
 *
 * 3.  **无信号观测**
 *     采集层不因静音主动停（让调用方决定），但给出 `hasSignal` / `silentFrameCount` 观测值供 UI 提示。
 */
class SystemAudioCaptureSource(
    private val mediaProjection: MediaProjection,
    private val recordFile: File?,
    private val onFrame: (ByteArray, Int) -> Unit,
    private val onLevel: (Float) -> Unit
) : CaptureSource {

    private companion object {
        const val TAG = "SystemCapture"
        const val TARGET_RATE = 16000
        /**
         * At 48 kHz stereo one 20 ms read is 48 × 20 × 2 × 2 = 3840 bytes.
         */
        const val FRAME_MS = 20 // 20ms 帧
    }

    override val name: String = "system"

    /**
     * These flags are volatile because the caller's thread and the capture thread each write some
     * of them and read the others.
     */
    @Volatile private var paused = false
    @Volatile private var running = false
    @Volatile private var lastError: String? = null
    // 是否看到过真实信号
    @Volatile private var sawSignal: Boolean = false
    /**
     * Counts consecutive frames at or below the RMS threshold since the last louder frame. It
     * resets to zero on every loud frame and on start(), and it does not advance while paused.
     */
    @Volatile private var silentFrames: Long = 0

    private var thread: Thread? = null
    private var audioRecord: AudioRecord? = null
    private var wav: WavWriter? = null

    /**
     * Bytes of 16 kHz mono output produced since the last start(); it drives bytesCaptured() and
     * durationMs() and does not grow while paused.
     */
    @Volatile private var totalOutBytes: Long = 0L

    /**
     * start() replaces both values with those of the accepted recorder before the thread is
     * started, and readLoop() sizes its buffers and resampler from them.
     */
    private var sourceRate = 48000
    private var sourceChannels = 2

    @SuppressLint("MissingPermission")
    override fun start(): Boolean {
        // Calling start() while capturing reports success and keeps the existing recorder and
        // thread.
        if (running) return true

        // Every recorder attempt below shares this one capture configuration; if it cannot be
        // built, nothing has been allocated yet, so the method only records lastError.
        val config = try {
            AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .addMatchingUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .addMatchingUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                .addMatchingUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
        } catch (t: Throwable) {
            lastError = "系统声音采集配置失败：${t.message ?: t.javaClass.simpleName}"
            FLog.e("AudioPlaybackCaptureConfiguration 构建失败: ${t.javaClass.simpleName}")
            return false
        }

        // Formats are tried in the order 48 kHz stereo, 48 kHz mono, 44.1 kHz stereo, 44.1 kHz
        // mono, and the first recorder that reaches STATE_INITIALIZED is kept.
        val candidates = intArrayOf(48000, 44100)
        val channelsList = intArrayOf(2, 1)
        var chosenRate = 0
        var chosenChannels = 0
        var chosenBuffer = 0
        var rec: AudioRecord? = null

        outer@ for (rate in candidates) {
            for (ch in channelsList) {
                val channelMask = if (ch == 2) {
                    AudioFormat.CHANNEL_IN_STEREO
                } else {
                    AudioFormat.CHANNEL_IN_MONO
                }
                // The buffer request has a floor of 8192 bytes: 48000 Hz stereo gives 48 × 20 × 2
                // × 16 = 30720, and 44100 Hz mono gives 44 × 20 × 1 × 16 = 14080.
                val buf = maxOf(rate / 1000 * FRAME_MS * ch * 16, 8192)
                try {
                    val candidate = AudioRecord.Builder()
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(rate)
                                .setChannelMask(channelMask)
                                .build()
                        )
                        .setBufferSizeInBytes(buf)
                        .setAudioPlaybackCaptureConfig(config)
                        .build()

                    if (candidate.state == AudioRecord.STATE_INITIALIZED) {
                        rec = candidate
                        // The rate the recorder reports is preferred; the requested rate is used
                        // when the reported one is zero or below.
                        chosenRate = candidate.sampleRate.takeIf { it > 0 } ?: rate
                        chosenChannels = ch
                        chosenBuffer = buf
                        break@outer
                    }
                    // A recorder that was built but did not initialize is released before the next
                    // format is tried; exceptions from building are only logged, so the loop moves
                    // on.
                    runCatching { candidate.release() }
                } catch (t: Throwable) {
                    FLog.d("系统声音 ${rate} Hz / ${ch} ch 不可用: ${t.javaClass.simpleName}")
                }
            }
        }

        val r = rec
        if (r == null) {
            lastError = "系统声音采集初始化失败（设备不支持或被系统禁止）"
            FLog.e("AudioRecord(playback capture) 初始化失败")
            return false
        }

        sourceRate = chosenRate
        sourceChannels = chosenChannels
        audioRecord = r
        totalOutBytes = 0L
        silentFrames = 0L
        sawSignal = false
        paused = false

        // This value is only logged here; readLoop() recomputes it for its own read buffer.
        val frameBytes = sourceRate / 1000 * FRAME_MS * sourceChannels * 2
        FLog.d("系统声音采集启动 rate=$sourceRate ch=$sourceChannels buffer=$chosenBuffer frame=$frameBytes")

        // The WAV file is written in the output format, 16 kHz mono. If open() fails, the writer
        // is dropped and capture goes on without a file. It is opened before startRecording(), so
        // both failure paths below must close it.
        wav = recordFile?.let { WavWriter(it, TARGET_RATE, 1).takeIf { w -> w.open() } }

        try {
            r.startRecording()
        } catch (t: Throwable) {
            lastError = "启动系统声音采集失败：${t.message ?: t.javaClass.simpleName}"
            FLog.e("系统声音 startRecording 失败: ${t.javaClass.simpleName}")
            wav?.close(); wav = null
            releaseAll()
            return false
        }

        // startRecording() can return without throwing yet leave the recorder idle, so the state
        // is checked and such a start is undone like a thrown one.
        if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            lastError = "系统声音采集未真正启动（可能被系统拒绝）"
            wav?.close(); wav = null
            releaseAll()
            return false
        }

        // running is set before the thread starts because readLoop() exits at once while it is
        // false.
        running = true
        val t = Thread({ readLoop() }, "fanyi-system-capture")
        t.priority = Thread.MAX_PRIORITY
        t.isDaemon = true
        thread = t
        t.start()
        return true
    }

    private fun readLoop() {
        // This is the same 20 ms size as in start() but never below 1024 bytes; 44.1 kHz mono
        // gives 44 × 20 × 1 × 2 = 1760.
        val srcFrameBytes = sourceRate / 1000 * FRAME_MS * sourceChannels * 2
        val srcBuf = ByteArray(srcFrameBytes.coerceAtLeast(1024))
        val resampler = LinearResampler(sourceRate, TARGET_RATE, sourceChannels)
        // The resampler writes its output into this buffer and returns the number of bytes
        // written; the buffer is twice the source buffer plus 64 bytes.
        val outBuf = ByteArray(srcBuf.size * 2 + 64)
        var meterAccum = 0.0
        var meterCount = 0
        // Because this starts at 0, the first processed frame emits a level at once.
        var lastMeterAt = 0L

        while (running) {
            val rec = audioRecord ?: break
            val n = try {
                rec.read(srcBuf, 0, srcBuf.size)
            } catch (t: Throwable) {
                FLog.w("系统声音 read 异常: ${t.javaClass.simpleName}")
                -1
            }
            // A negative read result, including a caught exception mapped to -1, ends the loop,
            // records lastError and releases the recorder; zero just retries.
            if (n < 0) {
                lastError = "读取系统声音失败（code $n）"
                releaseAll()
                break
            }
            // A zero-length read is retried without touching any counters.
            if (n == 0) continue
            // The flag is checked again after the blocking read, so a block is dropped if stop()
            // came in during that read.
            if (!running) break

            // While paused, each block is read and discarded: no signal tracking, no output, no
            // file write and no level.
            if (!paused) {
                val rms = rms(srcBuf, n)
                // A block counts as signal when its RMS on the 0..1 scale from rms() exceeds
                // 0.0008; sawSignal then stays true until the next start().
                if (rms > 0.0008) {
                    sawSignal = true
                    silentFrames = 0
                } else {
                    silentFrames++
                }

                val written = resampler.process(srcBuf, n, outBuf)
                if (written > 0) {
                    totalOutBytes += written
                    wav?.write(outBuf, written)
                    // An exception from the consumer is logged and capture continues. outBuf is
                    // overwritten on the next read, so onFrame must copy any bytes it keeps.
                    try { onFrame(outBuf, written) } catch (t: Throwable) {
                        FLog.w("系统声音帧回调异常: ${t.javaClass.simpleName}")
                    }
                }
                meterAccum += rms
                meterCount++
                val now = System.currentTimeMillis()
                // Levels are averaged over all frames since the last report and sent at most every
                // 100 ms; an average RMS of 0.03 gives 0.03 / 0.06 = 0.5.
                if (now - lastMeterAt >= 100) {
                    val avg = if (meterCount > 0) meterAccum / meterCount else 0.0
                    try {
                        // 以 0.06 为满刻度归一化，并 clamp 到 [0,1]
                        val level = (avg / 0.06).coerceIn(0.0, 1.0).toFloat()
                        onLevel(level)
                    } catch (_: Throwable) {}
                    lastMeterAt = now
                    meterAccum = 0.0
                    meterCount = 0
                }
            }
        }
        FLog.d("系统声音读取线程退出，共 $totalOutBytes 字节（16k mono）")
    }

    private fun rms(buf: ByteArray, len: Int): Double {
        var sum = 0.0
        var i = 0
        var samples = 0
        // Samples are read as little-endian signed 16-bit values; a trailing odd byte is ignored,
        // and -32768 maps to exactly 1.0.
        while (i + 1 < len) {
            val v = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toShort()
            val f = kotlin.math.abs(v.toInt()) / 32768.0
            sum += f * f
            samples++
            i += 2
        }
        // An empty or one-byte block returns 0.0 instead of dividing by zero.
        if (samples == 0) return 0.0
        return kotlin.math.sqrt(sum / samples)
    }

    fun hasSignal(): Boolean = sawSignal
    fun silentFrameCount(): Long = silentFrames

    override fun pause() { paused = true }
    override fun resume() { paused = false }
    override fun isPaused(): Boolean = paused

    override fun bytesCaptured(): Long = totalOutBytes
    /**
     * Output is 16-bit mono at 16 kHz, which is 32000 bytes per second, so 64000 captured bytes
     * report 2000 ms.
     */
    override fun durationMs(): Long = totalOutBytes * 1000L / (TARGET_RATE * 2L)

    override fun stop(): File? {
        running = false
        val t = thread
        thread = null
        // The join is skipped when stop() runs on the capture thread itself. Otherwise it waits at
        // most 1500 ms and, if interrupted, sets the interrupt flag again.
        if (t != null && t !== Thread.currentThread()) {
            try { t.join(1500) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        }
        // The writer is closed before the recorder is released; its result is what stop() returns,
        // and it is null when no file was being written.
        val out = wav?.close()
        releaseAll()
        FLog.d("系统声音采集停止，共 $totalOutBytes 字节")
        return out
    }

    /**
     * This is also reached from the failure paths in start() and from readLoop() on a read error,
     * so the recorder may never have started; stop() is called only while it is recording.
     */
    private fun releaseAll() {
        try {
            // stop() 抛异常时仍继续 release()
            audioRecord?.let { rec ->
                try {
                    if (rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) rec.stop()
                } catch (t: Throwable) {
                    FLog.w("系统声音 stop 异常: ${t.javaClass.simpleName}")
                }
                rec.release()
            }
        } catch (t: Throwable) {
            FLog.w("系统声音 release 异常: ${t.javaClass.simpleName}")
        }
        // Clearing the field and running makes readLoop() exit at its next check, even when this
        // runs on another thread.
        audioRecord = null
        running = false
    }

    override fun lastError(): String? = lastError
}
