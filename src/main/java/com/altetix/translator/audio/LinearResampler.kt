package com.altetix.translator.audio

import com.altetix.translator.engine.util.Pcm16Resampler

/**
 * 交错 16-bit 小端 PCM（1 或 2 声道）→ [targetRate] 单声道，线性插值。
 * 先把各声道取平均混成单声道，再交给 [Pcm16Resampler]，后者跨调用保留位置。
 */
class LinearResampler(sourceRate: Int, targetRate: Int, private val channels: Int) {

    private val mono = Pcm16Resampler(sourceRate, targetRate)
    private var mixBuf = ByteArray(0)

    /** 处理 [src] 前 [len] 字节，结果写入 [out]，返回写入的字节数。 */
    fun process(src: ByteArray, len: Int, out: ByteArray): Int {
        val frameBytes = channels * 2
        val frames = len / frameBytes
        if (mixBuf.size < frames * 2) mixBuf = ByteArray(frames * 2)
        var si = 0
        for (f in 0 until frames) {
            var sum = 0
            for (c in 0 until channels) {
                sum += ((src[si + 1].toInt() shl 8) or (src[si].toInt() and 0xFF)).toShort().toInt()
                si += 2
            }
            val s = sum / channels
            mixBuf[f * 2] = (s and 0xFF).toByte()
            mixBuf[f * 2 + 1] = ((s shr 8) and 0xFF).toByte()
        }
        val res = mono.process(mixBuf, frames * 2)
        val n = minOf(res.size, out.size)
        System.arraycopy(res, 0, out, 0, n)
        return n
    }
}
