package com.altetix.translator.audio

import java.io.File

/**
 * 调试注入源：自身不采集任何声音，PCM 由 SessionController.debugFeedPcm 直接送入；
 * 不写录音文件，所以 [stop] 返回 null。
 */
class DebugSilentCaptureSource : CaptureSource {
    override val name: String = "debug"

    @Volatile private var paused = false

    override fun start(): Boolean {
        paused = false
        return true
    }

    override fun pause() { paused = true }
    override fun resume() { paused = false }
    override fun isPaused(): Boolean = paused
    override fun bytesCaptured(): Long = 0L
    override fun durationMs(): Long = 0L
    override fun stop(): File? = null
    override fun lastError(): String? = null
}
