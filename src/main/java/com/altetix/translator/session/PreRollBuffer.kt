/*
 * Keeps at most capacityBytes of the latest appended PCM as a queue of private copies, so callers
 * may reuse their own array after append returns. The size field always equals the sum of the
 * stored chunk lengths, and every method locks the instance.
 */
package com.altetix.translator.session

import kotlin.collections.ArrayDeque

/**
 * PCM 预录缓冲：在连接就绪之前先把采集到的 PCM 缓存在内存里，之后通过 [drain] 一次性取走。
 *
 * 容量默认 960000 字节。
 * FIFO：溢出时从头部丢。
 *
 * 线程：内部 synchronized 做互斥。
 */
class PreRollBuffer(
    private val capacityBytes: Int = 960_000,
) {
    private val chunks = ArrayDeque<ByteArray>()
    private var size = 0

    @Synchronized
    fun append(pcm: ByteArray, length: Int) {
        if (length <= 0) return
        // Example with capacity 10 and length 14: start is 4, bytes 4 to 13 are kept, and all
        // older chunks are discarded.
        if (length >= capacityBytes) {
            // 单包比整 buffer 还大：保留尾 capacityBytes，头部直接丢
            val start = length - capacityBytes
            val tail = ByteArray(capacityBytes)
            System.arraycopy(pcm, start, tail, 0, capacityBytes)
            chunks.clear()
            chunks.addLast(tail)
            size = capacityBytes
            return
        }
        // 正常路径：把整包复制进 buffer
        val copy = ByteArray(length)
        // length must not exceed pcm.size, or arraycopy throws.
        System.arraycopy(pcm, 0, copy, 0, length)
        chunks.addLast(copy)
        size += length
        // 超出容量就从头部丢，保持尾部 pre-roll
        while (size > capacityBytes && chunks.isNotEmpty()) {
            val dropped = chunks.removeFirst()
            size -= dropped.size
        }
    }

    /**
     * 取走全部 pre-roll 字节（FIFO 顺序）。调用后 buffer 清空。
     */
    @Synchronized
    fun drain(): List<ByteArray> {
        if (chunks.isEmpty()) return emptyList()
        // The returned arrays are the stored copies themselves, handed over to the caller.
        val out = ArrayList<ByteArray>(chunks.size)
        out.addAll(chunks)
        chunks.clear()
        size = 0
        return out
    }

    @Synchronized
    fun clear() {
        chunks.clear()
        size = 0
    }

    @Synchronized
    fun bufferedBytes(): Int = size
}
