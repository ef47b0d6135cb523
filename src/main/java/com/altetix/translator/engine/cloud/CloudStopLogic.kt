package com.altetix.translator.engine.cloud

/**
 * 停录时是否等服务端末包（纯函数，可测）：
 * WS 未连接 / final 已到达 / 服务端 finished / 无剩余时间 → 不等。
 */
object CloudStopLogic {
    /**
     * Upper bound in milliseconds on waiting for the final packet after stop.
     */
    const val FINAL_WAIT_MS = 3500L

    /** @return true=需等末包；false=立即停录 */
    fun shouldWait(wsOpen: Boolean, serverFinished: Boolean, gotFinalSinceStop: Boolean, remainingMs: Long): Boolean =
        wsOpen && !serverFinished && !gotFinalSinceStop && remainingMs > 0L
}
