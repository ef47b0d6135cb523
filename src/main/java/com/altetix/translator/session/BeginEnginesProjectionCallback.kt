package com.altetix.translator.session

import android.media.projection.MediaProjection
import com.altetix.translator.util.FLog

/**
 * Handles MediaProjection being stopped by the system or the user.
 * Reports an error and stops the session if it is running or paused.
 */
class BeginEnginesProjectionCallback : MediaProjection.Callback() {
    override fun onStop() {

        FLog.w("MediaProjection 被系统停止")
        // The work runs on the worker executor, so the phase is checked there and not on the
        // callback thread.
        SessionController.worker.execute {
            // The error is sent only if the session is running or paused; if it is already
            // stopped, the stop is dropped.
            if (SessionController.phase == SessionController.Phase.RUNNING ||
                SessionController.phase == SessionController.Phase.PAUSED
            ) {
                SessionController.pushError(
                    "SYSTEM_AUDIO_DENIED",
                    "系统声音采集已被系统或用户停止",
                    fatal = true
                )
                SessionController.pushToast("系统声音采集已停止")
                // The fatal error and the toast are pushed before stopInternal, so they go out
                // before the session ends.
                SessionController.stopInternal(autoSave = true, reason = "projection_stopped")
            }
        }
    }
}
