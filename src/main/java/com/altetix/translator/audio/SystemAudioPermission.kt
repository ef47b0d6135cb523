/*
 * Holds the latest projection grant result for the whole process: store() sets it, consume() hands
 * it out once, and clear() discards it.
 */
package com.altetix.translator.audio

import android.content.Intent

/**
 * 系统声音录制权限（MediaProjection）的单例容器。
 *
 * 授权结果 (resultCode, data) 由一处存入，由另一处在需要时取走，
 * 两者生命周期不同，因此放在进程内单例里共享；[grantedAt] 记录授权时间。
 * 注意：MediaProjection intent 通常只能被用一次，使用后 [consume] 会清空。
 */
object SystemAudioPermission {
    @Volatile private var resultCode: Int = 0
    @Volatile private var data: Intent? = null
    @Volatile var grantedAt: Long = 0L
        private set

    fun store(code: Int, intent: Intent?) {
        resultCode = code
        data = intent
        grantedAt = if (code == android.app.Activity.RESULT_OK && intent != null) {
            System.currentTimeMillis()
        } else 0L
    }

    fun hasPermission(): Boolean =
        resultCode == android.app.Activity.RESULT_OK && data != null

    /** 取走一次性的 (resultCode, data)；即使不满足也返回 null 且不会残留。 */
    @Synchronized
    fun consume(): Pair<Int, Intent>? {
        // The fields are read and cleared inside one synchronized call, so when two callers race
        // only one of them gets the grant.
        val d = data
        val c = resultCode
        data = null
        resultCode = 0
        grantedAt = 0L
        return if (d != null && c == android.app.Activity.RESULT_OK) c to d else null
    }

    fun clear() {
        data = null
        resultCode = 0
        grantedAt = 0L
    }
}
