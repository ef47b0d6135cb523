/*
 * Runs one JavaScript string in MainActivity's WebView, skipping it once the activity is finishing
 * or destroyed.
 */
package com.altetix.translator

import com.altetix.translator.util.FLog

// attachEventEmitter 使用：在 Activity 仍存活时把 JS 字符串交给 WebView 执行。
class EvaluateJavascriptTask(private val activity: MainActivity, private val call: String) :
    Function0<Unit> {
    override fun invoke() {
        try {
            if (!activity.isFinishing && !activity.isDestroyed) {
                // The null callback discards the script's result.
                activity.webView.evaluateJavascript(call, null)
            }
        } catch (t: Throwable) {
            FLog.w("evaluateJavascript 失败: " + t.javaClass.simpleName)
        }
    }
}
