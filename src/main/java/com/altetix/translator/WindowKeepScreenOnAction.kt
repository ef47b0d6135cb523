/*
 * Adds or clears FLAG_KEEP_SCREEN_ON on MainActivity's window depending on the constructor flag,
 * the same steps as KeepScreenOnToggle.
 */
package com.altetix.translator

import android.view.WindowManager

// setupBridge 使用：切换窗口屏幕常亮。
class WindowKeepScreenOnAction(private val on: Boolean, private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
