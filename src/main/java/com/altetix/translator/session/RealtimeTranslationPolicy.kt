/*
 * Both checks return false unconditionally, so on-device realtime line translation is never used.
 */
package com.altetix.translator.session

/**
 * 【Server-only 实时翻译策略】
 *
 * 端侧实时行翻译的只读 kill-switch：始终关闭。
 */
object RealtimeTranslationPolicy {
    const val REALTIME_MT_DISABLED = "REALTIME_MT_DISABLED"

    fun canUseQwenMtForRealtimeLine(): Boolean = false

    fun shouldEnqueueQwenMtForRealtimeLine(): Boolean = false
}
