/*
 * Shares one file through the system chooser, exposing it as a content URI from the app's
 * FileProvider with read access granted to the receiving app.
 */
package com.altetix.translator

import android.content.Intent

import androidx.core.content.FileProvider

import com.altetix.translator.util.FLog

import java.io.File

// host.shareFile 使用：通过 FileProvider 分享导出文件。
class ShareFileAction(
    private val activity: MainActivity,
    private val file: File,
    private val chooserTitle: String,
    private val mimeType: String
) : Function0<Unit> {
    override fun invoke() {
        try {
            // The authority is the package name plus .fileprovider; getUriForFile throws if the
            // file lies outside the provider's configured paths, which lands in the catch below.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val shareIntent = Intent.createChooser(intent, chooserTitle)
            activity.startActivity(shareIntent)
        } catch (t: Throwable) {
            FLog.w("分享导出文件失败: " + t.javaClass.simpleName)
            activity.toast("无法打开分享面板")
        }
    }

}
