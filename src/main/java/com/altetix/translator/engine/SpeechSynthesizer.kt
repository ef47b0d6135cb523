/*
 * Defines closeable speech playback with readiness checks, per-language support checks and
 * stopping.
 */
package com.altetix.translator.engine

/**
 * 语音播报接口。[supports] 判定某语言能否播报。
 */
interface SpeechSynthesizer : AutoCloseable {
    fun isReady(): Boolean
    fun supports(lang: String): Boolean
    fun speak(text: String, lang: String): Boolean
    fun stop()
}
