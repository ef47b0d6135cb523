/*
 * Converts a stream of mono PCM16 chunks from inRate to outRate by linear interpolation, keeping
 * leftover input between calls so chunk edges leave no gap. Each process call decodes the chunk
 * into pending and emits samples at nextOutTime, step inputs apart. It then drops input that no
 * later output can reach and moves t0 forward to match. Positions are global input indices, so
 * pending[k] is input sample t0 + k.
 */
package com.altetix.translator.engine.util

import kotlin.math.floor
import kotlin.math.max

/**
 * 带状态的 PCM16 小端单声道重采样器（线性插值）。
 *
 * 逐块喂入、保留跨块状态。
 */
class Pcm16Resampler(private val inRate: Int, private val outRate: Int) {

    init {
        require(inRate > 0 && outRate > 0) { "采样率必须为正数" }
    }

    /**
     * For example, 48000 to 16000 gives a step of 3.0 input samples per output sample.
     */
    private val step = inRate.toDouble() / outRate.toDouble()

    // 待处理的 float 样本缓冲（instance 级，跨块保留）
    private var pending = FloatArray(2048)
    private var pendingSize = 0
    // pending[0] 对应的全局输入索引
    private var t0 = 0.0
    // 下一个输出点的全局输入坐标
    private var nextOutTime = 0.0

    /**
     * 处理一块 PCM16 字节，返回重采样后的 PCM16 字节。
     */
    fun process(src: ByteArray, length: Int): ByteArray {
        // 同采样率：原样直通
        if (inRate == outRate) return src.copyOf(minOf(length, src.size))

        append(src, length)

        // 本块能产出的最大输出样本数（上界 + 小余量）
        val maxOut = max(((pendingSize.toDouble() * outRate) / inRate).toInt() + 16, 16)
        val outShorts = ShortArray(maxOut)
        var produced = 0
        while (true) {
            val p = nextOutTime - t0
            val m = floor(p).toInt()
            // Interpolation needs both neighbours. With t0 = 0, 10 pending samples and step 3,
            // outputs come at 0, 3 and 6. At 9, m + 1 equals 10, so that output waits for the next
            // chunk.
            if (m < 0 || m + 1 >= pendingSize) break
            val sample = pending[m] + (pending[m + 1] - pending[m]) * (p - m)
            if (produced >= outShorts.size) break
            // Scaling back by 32768 turns +1.0 into 32768, which the clamp reduces to 32767.
            outShorts[produced++] = (sample * 32768.0).toInt().coerceIn(-32768, 32767).toShort()
            nextOutTime += step
        }

        // In that example, 9 samples are dropped, leaving one sample with t0 = 9.
        dropConsumed()
        return Pcm16.toBytes(outShorts, produced)
    }

    /** 重置内部状态。 */
    fun reset() {
        pendingSize = 0
        t0 = 0.0
        nextOutTime = 0.0
    }

    // 把字节解码成 float 追加到 pending
    private fun append(src: ByteArray, length: Int) {
        val samples = length / 2
        if (samples <= 0) return
        val need = pendingSize + samples
        if (need > pending.size) {
            var n = pending.size
            while (n < need) n *= 2
            pending = pending.copyOf(n)
        }
        var si = 0
        for (i in 0 until samples) {
            val lo = src[si].toInt() and 0xFF
            val hi = src[si + 1].toInt()
            val s = ((hi shl 8) or lo).toShort()
            pending[pendingSize + i] = s / 32768.0f
            si += 2
        }
        pendingSize += samples
    }

    // 丢弃 nextOutTime 已经够不到的旧样本
    private fun dropConsumed() {
        val lowIndex = floor(nextOutTime - t0).toInt() // 下一输出点需要的最低样本
        val dropCount = (lowIndex).coerceAtLeast(0)
        if (dropCount <= 0) return
        if (dropCount >= pendingSize) {
            t0 += pendingSize.toDouble()
            pendingSize = 0
            return
        }
        System.arraycopy(pending, dropCount, pending, 0, pendingSize - dropCount)
        pendingSize -= dropCount
        t0 += dropCount.toDouble()
    }
}
