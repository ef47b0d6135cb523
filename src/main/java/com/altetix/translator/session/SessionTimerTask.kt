/*
 * Self-rescheduling tick: each run pushes "timer" and refreshes the service, then reposts itself
 * one second later.
 */
package com.altetix.translator.session

import com.altetix.translator.bridge.EventBus

/**
 * SessionTimerTask：运行或暂停期间每秒推送一次计时并刷新服务，其余状态下停止重排。
 */
class SessionTimerTask : Runnable {

    override fun run() {
        // Returning without reposting ends the chain, so ticking restarts only if the task is
        // posted again.
        if (SessionController.phase != SessionController.Phase.RUNNING && SessionController.phase != SessionController.Phase.PAUSED) return
        val elapsed = SessionController.currentElapsed()
        EventBus.push("timer") { put("elapsedMs", elapsed) }
        SessionController.updateService()
        SessionController.mainHandler.postDelayed(this, 1000)
    }
}
