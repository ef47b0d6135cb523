/*
 * Handles lost audio focus on the main handler: a running session pauses, marked as paused by
 * focus, and shows a toast.
 */
package com.altetix.translator.session

internal class BeginEnginesFocusChange : (Boolean) -> Unit {
    override fun invoke(transient: Boolean) {
        SessionController.mainHandler.post {
            if (SessionController.phase == SessionController.Phase.RUNNING) {
                SessionController.pauseInternal(byFocus = true)
                // The transient flag only selects the toast wording.
                SessionController.pushToast(
                    if (transient) "音频被其他应用临时占用，已自动暂停"
                    else "音频被其他应用占用，已自动暂停"
                )
            }
        }
    }
}
