/*
 * Routes app logging to logcat under one tag. Debug and info messages are dropped unless verbose
 * is set, while warnings and errors are always written. Every message is cut to a length cap
 * first, and two helpers mask secrets and token-bearing query values before they are logged.
 */
package com.altetix.translator.util

import android.util.Log

/** 统一日志门面：d/i 默认静默，仅在 [verbose] 打开时输出；w/e 始终输出。 */
object FLog {
    private const val TAG = "Fanyi"
    @Volatile var verbose: Boolean = false
    /** logcat 单条过长会被截断，这里硬截 3000。 */

    private const val MAX_LEN = 3000

    fun d(message: String) {
        // isDebugBuild returns false, so this only logs while verbose is true.
        if (!verbose && !isDebugBuild()) return
        Log.d(TAG, truncate(message))
    }

    fun i(message: String) {
        if (!verbose && !isDebugBuild()) return
        Log.i(TAG, truncate(message))
    }

    fun w(message: String, t: Throwable? = null) {
        if (t == null) Log.w(TAG, truncate(message)) else Log.w(TAG, truncate(message), t)
    }

    fun e(message: String, t: Throwable? = null) {
        if (t == null) Log.e(TAG, truncate(message)) else Log.e(TAG, truncate(message), t)
    }

    private fun truncate(s: String): String =
        if (s.length > MAX_LEN) s.substring(0, MAX_LEN) + "…" else s

    /** 掩码：key/token 留首尾 2 字符，其余为 ***；空值返回 "<empty>"。 */
    fun redact(secret: String?): String {
        if (secret.isNullOrEmpty()) return "<empty>"
        // Values of six characters or fewer are hidden completely; "abcdefgh" becomes "ab***gh".
        if (secret.length <= 6) return "***"
        return secret.substring(0, 2) + "***" + secret.substring(secret.length - 2)
    }

    /** URL 里的 token 脱敏：形如 token=xxx 替换为 token=***。 */
    fun safeUrl(url: String?): String {
        if (url.isNullOrBlank()) return "<empty>"
        // Only the value after ?token=, &access_token= and the like is replaced, up to the next &,
        // so ?a=1&key=xyz&b=2 becomes ?a=1&key=***&b=2.
        val regex = Regex("""([?&](?:token|access_token|key)=)[^&]*""")
        return regex.replace(url, "\$1***")
    }

    private fun isDebugBuild(): Boolean = false
}
