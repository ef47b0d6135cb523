package com.altetix.translator.engine

/** 流式语音识别接口。 */
interface StreamingAsr : AutoCloseable {
    /**
     * The listener passed here receives all partial, final, status and error callbacks.
     */
    fun start(listener: StreamingAsrListener)
    /** 送入 PCM16 小端帧；length=有效字节数。 */
    fun write(pcm16le: ByteArray, length: Int)
    /** 提交在途/末尾半句。 */
    fun flush()
    /** 场景切换交接；默认不做任何事。 */
    fun handoff() {}
    /** 结束识别。 */
    fun stop()
}
