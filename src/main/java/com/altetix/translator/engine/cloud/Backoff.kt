package com.altetix.translator.engine.cloud

/**
 * 指数退避+抖动（纯函数，可测）：
 * base = min(1000*2^clamp(n,0,5), 30000)；delay = clamp(base + base*0.2*(2u-1), 200, 30000)，u 由注入 random 产出。
 */
object Backoff {
    /**
     * Example: attempt 2 gives base 4000, u=0 gives 3200, u=1 gives 4800.
     */
    fun delayMs(attempt: Int, random: () -> Double = { Math.random() }): Long {
        val n = attempt.coerceIn(0, 5)
        // Attempt 5 gives 32000, capped to 30000.
        val base = (1000L shl n).coerceAtMost(30_000L)
        val u = random()
        val jittered = base + (base * 0.2 * (2 * u - 1)).toLong()
        return jittered.coerceIn(200L, 30_000L)
    }
}
