/*
 * Decides connection liveness from ping timing alone: ping records the first unanswered send, any
 * response clears it, and opened resets it.
 */
package com.altetix.translator.engine.cloud

/** 长连接活性裁决：只看主动 ping 后 pong 是否超时。 */
/** 发过 ping 才进入 pong 裁决。 */
class RealtimeHealth {
  private var openedAt = 0L
  private var pingAt: Long? = null
  private var ready = false

  @Synchronized
  fun opened(now: Long) {
    openedAt = now
    ready = false
    pingAt = null
  }

  @Synchronized
  fun ready(now: Long) {
    ready = true
    openedAt = now
  }

  @Synchronized
  fun ping(now: Long) {
    // Keeps the earliest send, so repeated pings never push the deadline back.
    if (pingAt == null) pingAt = now
  }

  @Synchronized
  fun responseReceived() {
    pingAt = null
  }

  @Synchronized
  fun awaitingPong(): Boolean = pingAt != null

  fun failure(now: Long, queuedBytes: Long): String? {
    val sentAt = synchronized(this) { pingAt ?: return null }
    // A ping at 1000 times out from now 11000 on.
    return if (now - sentAt >= 10_000L) "pong timeout" else null
  }
}
