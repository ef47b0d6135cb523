package com.altetix.translator.audio

import java.io.File

/** 拾音源：麦克风 / 系统声音 / 调试注入，统一交给会话控制。 */
interface CaptureSource {
    val name: String

    /** 打开并开始采集；失败时返回 false，原因见 [lastError]。 */
    fun start(): Boolean
    fun pause()
    fun resume()
    fun isPaused(): Boolean
    fun bytesCaptured(): Long
    fun durationMs(): Long

    /** 停止采集，返回写好的 WAV 文件（未录音时为 null）。 */
    fun stop(): File?
    fun lastError(): String?
}
