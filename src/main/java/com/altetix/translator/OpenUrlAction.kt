/*
 * Opens a URL through an ACTION_VIEW intent; any throw, such as no app handling the intent, is
 * logged and shown to the user as a toast.
 */
package com.altetix.translator

import android.content.Intent
import android.net.Uri

import com.altetix.translator.util.FLog

// host.openUrl 使用：打开外部 URL。
class OpenUrlAction(private val activity: MainActivity, private val url: String) : Function0<Unit> {
    override fun invoke() {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (t: Throwable) {
            FLog.w("打开外部链接失败: " + t.javaClass.simpleName)
            activity.toast("无法打开链接，请检查是否安装了浏览器")
        }
    }
}
