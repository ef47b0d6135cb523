/*
 * Converts between little-endian signed 16-bit PCM bytes and shorts or floats, and measures the
 * RMS level of a byte buffer. Each decoder reads byte pairs low byte first. It masks the low byte
 * to 0..255, keeps the sign of the high byte, and divides by 32768 where it produces floats.
 */
package com.altetix.translator.engine.util

import kotlin.math.sqrt

/**
 * PCM16 小端字节 ↔ short/float 的转换工具。
 */
object Pcm16 {

    /**
     * 将 [src] 前 [length] 字节（小端 PCM16）转换为 float，写入 [dst]。
     * @return 实际写入的 float 数量。
     */
    fun toFloats(src: ByteArray, length: Int, dst: FloatArray, dstOffset: Int = 0): Int {
        // An odd trailing byte is ignored. The count is also capped by the space left in dst after
        // dstOffset, so the result can be less than length / 2.
        val samples = length / 2
        val n = minOf(samples, dst.size - dstOffset)
        var si = 0
        for (i in 0 until n) {
            val lo = src[si].toInt() and 0xFF
            val hi = src[si + 1].toInt()
            val s = (hi shl 8) or lo
            // toShort restores the sign. For example, the bytes 0x00, 0x80 give -32768 and then
            // -1.0, while 32767 gives a value just under 1.0.
            val v = s.toShort()
            dst[dstOffset + i] = v / 32768.0f
            si += 2
        }
        return n
    }

    /** 将前 [length] 字节转换为 short 数组。 */
    fun toShorts(src: ByteArray, length: Int): ShortArray {
        val n = length / 2
        val out = ShortArray(n)
        var si = 0
        for (i in 0 until n) {
            val lo = src[si].toInt() and 0xFF
            val hi = src[si + 1].toInt()
            out[i] = ((hi shl 8) or lo).toShort()
            si += 2
        }
        return out
    }

    /**
     * 将 short 数组转为小端字节。
     * @param count 仅打包前 count 个样本；默认整个数组（若数组有余量务必显式传 count）。
     */
    fun toBytes(src: ShortArray, count: Int = src.size): ByteArray {
        // A count larger than the array is clamped to its size.
        val n = minOf(count, src.size)
        val out = ByteArray(n * 2)
        var di = 0
        for (i in 0 until n) {
            val s = src[i].toInt()
            out[di] = (s and 0xFF).toByte()
            // The arithmetic shift copies the sign bit into the upper bits, and the mask keeps
            // only the high byte.
            out[di + 1] = ((s shr 8) and 0xFF).toByte()
            di += 2
        }
        return out
    }

    /**
     * 计算缓冲 RMS 能量（0..1），直接读原始字节。
     */
    fun level(src: ByteArray, length: Int): Float {
        val n = length / 2
        if (n <= 0) return 0f
        var sumSq = 0.0
        var si = 0
        for (i in 0 until n) {
            val lo = src[si].toInt() and 0xFF
            val hi = src[si + 1].toInt()
            val s = ((hi shl 8) or lo).toShort()
            val f = s / 32768.0
            sumSq += f * f
            si += 2
        }
        // Averages over the sample count; a full-scale square wave gives about 1.0, and coerceIn
        // caps the result.
        val rms = sqrt(sumSq / n)
        return rms.toFloat().coerceIn(0f, 1f)
    }
}
