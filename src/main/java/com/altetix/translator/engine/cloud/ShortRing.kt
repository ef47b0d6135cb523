package com.altetix.translator.engine.cloud

/**
 * 定长 16-bit 样本环：只保留最新 [capacity] 个样本。
 * Written from the capture thread and read from OkHttp's, so every member locks.
 */
class ShortRing(private val capacity: Int) {
    private val buf = ShortArray(capacity)
    /** Next write position. */
    private var head = 0
    private var size = 0

    @Synchronized
    fun write(src: ShortArray, offset: Int, count: Int) {
        if (capacity <= 0 || count <= 0) return
        // Only the newest capacity samples of a long write can survive.
        val skip = (count - capacity).coerceAtLeast(0)
        var from = offset + skip
        var left = count - skip
        while (left > 0) {
            val n = minOf(left, capacity - head)
            System.arraycopy(src, from, buf, head, n)
            head = (head + n) % capacity
            from += n
            left -= n
        }
        size = (size + count - skip).coerceAtMost(capacity)
    }

    /** Copy of the held samples, oldest first; the ring keeps them. */
    @Synchronized
    fun snapshot(): ShortArray {
        val out = ShortArray(size)
        val start = (head - size + capacity) % capacity.coerceAtLeast(1)
        val first = minOf(size, capacity - start)
        System.arraycopy(buf, start, out, 0, first)
        if (size > first) System.arraycopy(buf, 0, out, first, size - first)
        return out
    }

    @Synchronized
    fun clear() {
        head = 0
        size = 0
    }
}
