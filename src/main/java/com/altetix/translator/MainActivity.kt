package com.altetix.translator

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.altetix.translator.audio.SystemAudioPermission
import com.altetix.translator.bridge.EventBus
import com.altetix.translator.bridge.FanyiNativeBridge
import com.altetix.translator.bridge.RequiredUpdateGate
import com.altetix.translator.session.SessionController

import java.io.File

/** The app's one screen: the page in a WebView, the native bridge behind it and the host's part of it. */
class MainActivity : AppCompatActivity(), FanyiNativeBridge.Host {

    lateinit var webView: WebView
        private set
    private lateinit var bridge: FanyiNativeBridge
    private lateinit var updateGate: RequiredUpdateGate
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var visible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBridge()
        // The page stays hidden until the gate knows that no required update blocks the app.
        updateGate = RequiredUpdateGate(this, { SessionController.isRunning() }, { webView.visibility = View.VISIBLE })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupBridge() {
        SessionController.init(this)
        SessionController.onPermissionRequired = { requestAudioPermissionInternal() }
        SessionController.onKeepScreenOnChanged = { on -> WindowKeepScreenOnAction(on, this)() }
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            visibility = View.INVISIBLE
        }
        bridge = FanyiNativeBridge(this, this)
        webView.addJavascriptInterface(bridge, "fanyiNative")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                attachEventEmitter()
            }
        }
        setContentView(webView)
        // Queued until the page has loaded (EventBus keeps events while no emitter is attached).
        pushNativeReady()
        pushEnvironment()
        webView.loadUrl("file:///android_asset/index.html")
    }

    private fun attachEventEmitter() {
        EventBus.setEmitter { js -> mainHandler.post { EvaluateJavascriptTask(this, js)() } }
    }

    private fun pushNativeReady() {
        EventBus.push("native_ready", NativeReadyPayload)
    }

    private fun pushEnvironment() {
        EventBus.push("environment", EnvironmentPayload)
    }

    override fun onStart() {
        super.onStart()
        visible = true
    }

    override fun onResume() {
        super.onResume()
        updateGate.resume()
    }

    override fun onPause() {
        updateGate.pause()
        super.onPause()
    }

    override fun onStop() {
        visible = false
        super.onStop()
    }

    override fun onDestroy() {
        EventBus.setEmitter(null)
        SessionController.onPermissionRequired = null
        SessionController.onKeepScreenOnChanged = null
        updateGate.close()
        bridge.release()
        webView.destroy()
        super.onDestroy()
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // ── permissions ──────────────────────────────────────────

    fun requestAudioPermissionInternal() {
        // The recording service shows a notification, so its permission is asked together with the microphone.
        val wanted = if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        else arrayOf(Manifest.permission.RECORD_AUDIO)
        requestPermissions(wanted, REQUEST_AUDIO)
    }

    fun requestNotificationPermissionIfNeeded(reportGranted: Boolean) {
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            if (reportGranted) {
                onRequestPermissionsResult(REQUEST_NOTIFICATIONS, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            return
        }
        requestPermissions(arrayOf(permission), REQUEST_NOTIFICATIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissions.forEachIndexed { i, permission ->
            val granted = grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
            val payload = when {
                permission == Manifest.permission.RECORD_AUDIO -> RecordAudioPermissionPayload(granted)
                requestCode == REQUEST_NOTIFICATIONS -> NotificationPermissionPayload(granted)
                else -> PostNotificationsPayload(granted)
            }
            EventBus.push("permission_result", payload)
            SessionController.onPermissionResult(permission, granted)
        }
    }

    fun launchSystemAudioCapture() {
        val manager = getSystemService(MediaProjectionManager::class.java)
        if (manager == null) {
            EventBus.push("error", SystemAudioDeniedPayload)
            return
        }
        try {
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION)
        } catch (t: Throwable) {
            EventBus.push("system_audio_error", SystemAudioErrorPayload(t))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_MEDIA_PROJECTION) return
        SystemAudioPermission.store(resultCode, data)
        EventBus.push("system_audio_permission") {
            ActivityResultPayload(resultCode, data)(this)
            MediaProjectionResultPayload(optBoolean("granted"))(this)
        }
    }

    // ── FanyiNativeBridge.Host ───────────────────────────────

    override fun currentAudioSource(): String = SessionController.snapshot().optString("audioSource", "mic")

    override fun isActivityVisible(): Boolean = visible

    override fun isInPipMode(): Boolean = isInPictureInPictureMode

    override fun enterPip(): String = when {
        isInPictureInPictureMode -> "PIP_ALREADY"
        !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) -> "PIP_NOT_SUPPORTED"
        !visible || isFinishing -> "PIP_NOT_FOREGROUND"
        !SessionController.isRunning() -> "PIP_NOT_RECORDING"
        else -> {
            runOnUiThread { EnterPictureInPictureAction(this)() }
            ""
        }
    }

    override fun setKeepScreenOn(on: Boolean) {
        runOnUiThread { KeepScreenOnToggle(on, this)() }
    }

    override fun openUrl(url: String) {
        runOnUiThread { OpenUrlAction(this, url)() }
    }

    override fun requestRecordPermission() {
        runOnUiThread { RequestRecordPermissionAction(this)() }
    }

    override fun requestSystemAudioCapture() {
        runOnUiThread { RequestSystemAudioCaptureAction(this)() }
    }

    override fun requestNotificationPermission() {
        runOnUiThread { RequestNotificationPermissionAction(this)() }
    }

    override fun shareFile(file: File, mimeType: String, chooserTitle: String): Boolean {
        runOnUiThread { ShareFileAction(this, file, chooserTitle, mimeType)() }
        return true
    }

    private companion object {
        const val REQUEST_AUDIO = 1001
        const val REQUEST_NOTIFICATIONS = 1002
        const val REQUEST_MEDIA_PROJECTION = 1003
    }
}
