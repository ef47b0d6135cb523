/*
 * Tries to switch MainActivity into picture-in-picture; a refusal or any thrown error logs a
 * warning and pushes an error event.
 */
package com.altetix.translator

import android.app.PictureInPictureParams
import android.util.Rational

import com.altetix.translator.bridge.EventBus
import com.altetix.translator.util.FLog

// host.enterPip 使用：进入画中画。
class EnterPictureInPictureAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        try {
            // 以 16:10 宽高比进入 PiP。
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 10))
                .build()
            // A false return means the system refused, which gets the rejected payload rather than
            // the exception one.
            if (!activity.enterPictureInPictureMode(params)) {
                FLog.w("进入画中画被系统拒绝")
                EventBus.push("error", PipEnterRejectedPayload)
            }
        } catch (t: Throwable) {
            // Only the class name is logged, not the exception message.
            FLog.w("进入画中画异常: " + t.javaClass.simpleName)
            EventBus.push("error", PipEnterErrorPayload)
        }
    }
}
