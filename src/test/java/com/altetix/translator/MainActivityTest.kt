/*
 * Robolectric tests that drive a real MainActivity through the page load and the hand-off of
 * queued EventBus events. They also cover the host actions the page asks for through the bridge
 * (keeping the screen on, opening links, sharing exports), picture-in-picture gating, permission
 * and screen-capture results, and the required-update dialog. Setup builds and resumes the
 * activity, then takes the FanyiNativeBridge that the activity registered on its WebView under the
 * name fanyiNative, so each test calls it exactly as page script would. EventBus and
 * SystemAudioPermission are shared objects, so setup resets the bus and teardown clears the
 * emitter, the properties and the stored capture grant. Results are checked only after idling the
 * main looper, where the activity's side of the work runs.
 */
package com.altetix.translator

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.view.WindowManager
import com.altetix.translator.audio.SystemAudioPermission
import com.altetix.translator.bridge.EventBus
import com.altetix.translator.bridge.FanyiNativeBridge
import com.altetix.translator.data.HistoryRepository
import com.altetix.translator.session.SessionController
import com.altetix.translator.settings.SettingsRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var bridge: FanyiNativeBridge
    private val events = mutableListOf<JSONObject>()

    @Before
    fun start() {
        // EventBus is process-wide, so the queue and attachment left by an earlier test must be
        // dropped; the first test counts on exactly two queued events.
        EventBus.reset()
        // A configured backend that is never reached: sessions here end before they connect.
        System.setProperty("fanyi.serverBaseUrl", "http://127.0.0.1:9")
        System.setProperty("fanyi.token", "t")
        // setup() takes the activity through create, start and resume, which loads the page but
        // never calls onPageFinished.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // The bridge is read back from the WebView shadow rather than built here, so its host is
        // this activity.
        bridge = shadowOf(activity.webView).getJavascriptInterface("fanyiNative") as FanyiNativeBridge
    }

    @After
    fun end() {
        // Two tests destroy the activity themselves; the guard skips a second destroy.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        // Detaches any capture lambda, so the shared bus stops appending into this test instance.
        EventBus.setEmitter(null)
        System.clearProperty("fanyi.serverBaseUrl")
        System.clearProperty("fanyi.token")
        // A grant stored by projectionResultIsStoredAndReportedCancelledOrGranted would otherwise
        // carry into later tests.
        SystemAudioPermission.clear()
    }

    /**
     * Runs every task queued on the paused main looper; the activity's reactions to bridge calls
     * and permission requests happen only then.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The page's view of events from here on (what window.FanyiEvents.push receives). */
    private fun capture() = EventBus.setEmitter { js ->
        events += JSONObject(js.removePrefix("window.FanyiEvents&&window.FanyiEvents.push(").removeSuffix(");"))
    }

    /**
     * Returns the most recent matching event; List.last throws NoSuchElementException when nothing
     * matches, which fails the test without an extra assert.
     */
    private fun event(type: String, permission: String? = null) =
        events.last { it.getString("type") == type && (permission == null || it.optString("permission") == permission) }

    /** A mic session waiting for its permission (counts as running); the hook asks the activity. */
    private fun startWaitingSession() {
        // The StartConfig values are positional; the assert shows the controller stopped at
        // waiting_permission instead of recording, and idling lets its permission hook reach the
        // activity.
        val r = SessionController.start(SessionController.StartConfig("mic", "cloud", "zh", "en", "f", true, false, "mic"))
        assertEquals(r.toString(), "waiting_permission", r.optString("status"))
        idle()
    }

    @Test
    fun startLoadsPageThenDeliversQueuedEventsAndActsForThePage() {
        val web = shadowOf(activity.webView)
        // The page comes from the APK assets and must define window.FanyiEvents, or pushed events
        // would land nowhere.
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        assertTrue(activity.assets.open("index.html").reader().readText().contains("window.FanyiEvents"))
        // Until the page finishes loading, the bus is detached and buffers events; setup left
        // exactly two in its queue.
        assertFalse(EventBus.isAttached())
        assertEquals(2, EventBus.pendingCount())

        // Simulates the load finishing; this attaches the bus, and after idling the buffer is
        // flushed through evaluateJavascript.
        web.webViewClient.onPageFinished(activity.webView, web.lastLoadedUrl)
        idle()
        assertTrue(EventBus.isAttached())
        assertEquals(0, EventBus.pendingCount())
        // The last script evaluated is the last flushed event; stripping the push( wrapper leaves
        // its JSON, an environment event reporting that no session is running.
        val last = JSONObject(web.lastEvaluatedJavascript.substringAfter("push(").removeSuffix(");"))
        assertEquals("environment", last.getString("type"))
        assertEquals(false, last.getBoolean("running"))

        // setKeepScreenOn takes the page's JSON string; the window flag changes only once the
        // posted task runs.
        bridge.setKeepScreenOn("""{"on":true}""")
        idle()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        bridge.setKeepScreenOn("""{"on":false}""")
        idle()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)

        // openUrl answers ok at once, and the ACTION_VIEW intent carrying the same Uri is started
        // on the main thread.
        assertTrue(JSONObject(bridge.openUrl("""{"url":"http://127.0.0.1/help"}""")).getBoolean("ok"))
        idle()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("http://127.0.0.1/help"), view.data)

        // An export is shared through the FileProvider, which serves it to the receiving app.
        val export = File(HistoryRepository(activity).exportsDir(), "a b.txt").apply { writeText("第一行") }
        // shareFile returns true once the chooser starts; the wrapped send intent's stream Uri
        // must use the app's FileProvider authority and grant read access, so the receiving app
        // can open it.
        assertTrue(activity.shareFile(export, "text/plain", "分享"))
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.altetix.translator.fileprovider", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val resolver = activity.contentResolver
        // Left open: closing it needs java.io opened to Robolectric's shadow on this JDK.
        assertEquals("第一行", resolver.openInputStream(uri)!!.reader().readText())
        assertEquals("text/plain", resolver.getType(uri))
        // The provider's query answers the OpenableColumns a receiving app reads: the display name
        // keeps the space from the file name, and the size equals the file's length.
        resolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("a b.txt", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(export.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        // A file outside the declared paths is refused with a toast.
        activity.shareFile(File(activity.filesDir, "secret.txt").apply { writeText("x") }, "text/plain", "分享")
        idle()
        assertEquals("无法打开分享面板", ShadowToast.getTextOfLatestToast())

        // Destroying the activity must detach the bus; teardown's isDestroyed guard then skips its
        // own destroy.
        controller.pause().stop().destroy()
        assertFalse(EventBus.isAttached())
    }

    @Test
    fun pipIsRefusedUnlessSupportedForegroundAndRecording() {
        // The refusals are checked in a fixed order: platform support first, then a running
        // session, then the activity being in the foreground.
        fun pip() = JSONObject(bridge.enterPip())
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
        assertEquals("PIP_NOT_SUPPORTED", pip().getString("error"))
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // With the feature present but no session started, the recording check is the one that
        // refuses.
        assertEquals("PIP_NOT_RECORDING", pip().getString("error"))

        // A session waiting for its permission counts as running, so it passes the recording check
        // without any audio.
        startWaitingSession()
        controller.pause().stop()
        // Stopped but not destroyed, the activity is no longer in the foreground.
        assertEquals("PIP_NOT_FOREGROUND", pip().getString("error"))
        controller.start().resume()
        // Back in the foreground, the request is accepted as pending; the mode switch happens when
        // the looper runs, after which a repeat call reports already.
        assertTrue(pip().getBoolean("pending"))
        idle()
        assertTrue(JSONObject(bridge.isInPipMode()).getBoolean("inPip"))
        assertTrue(pip().getBoolean("already"))
        // End the waiting session.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(SessionController.isRunning())
    }

    @Test
    fun permissionRequestsAndResultsTravelBothWays() {
        // Capture starts before the session, so the permission and error events the session causes
        // are recorded.
        capture()
        startWaitingSession()
        // The session's permission hook asked the activity through requestPermissions, which the
        // shadow records together with its request code.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        // Denied: the page hears it and the waiting session ends.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // A denial yields two events: a permission_result for RECORD_AUDIO, and an error event
        // with AUDIO_PERMISSION_DENIED from the ending session.
        assertFalse(event("permission_result", Manifest.permission.RECORD_AUDIO).getBoolean("granted"))
        assertFalse(SessionController.isRunning())
        assertEquals("AUDIO_PERMISSION_DENIED", event("error").getString("code"))

        // Asked from the page, granted by the user.
        assertTrue(JSONObject(bridge.requestNotificationPermission()).getBoolean("ok"))
        // The bridge answers ok immediately; the actual requestPermissions call waits for the main
        // looper.
        idle()
        val notif = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), notif.requestedPermissions.toList())
        // Granting in the shadow application makes later permission checks succeed, which the
        // already-granted path below relies on.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(notif.requestCode, notif.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(event("permission_result", Manifest.permission.POST_NOTIFICATIONS).getBoolean("granted"))
        // Already granted: answered at once, without a dialog.
        events.clear()
        bridge.requestNotificationPermission()
        idle()
        assertTrue(event("permission_result").getBoolean("granted"))
        // The last recorded request is still the earlier one, so no new permission request was
        // made.
        assertEquals(notif, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun projectionResultIsStoredAndReportedCancelledOrGranted() {
        capture()
        // The capture request is answered by starting an activity for result; its intent is reused
        // below to deliver answers to that same request.
        bridge.requestSystemAudioCapture()
        idle()
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(asked.intent)
        // receiveResult routes a result for that intent to the activity's onActivityResult, as the
        // system would.
        fun answer(code: Int, data: Intent?) = shadowOf(activity).receiveResult(asked.intent, code, data)

        // A cancel reports granted false with audioSource system and a message, and stores no
        // grant.
        answer(Activity.RESULT_CANCELED, null)
        val cancelled = event("system_audio_permission")
        assertFalse(cancelled.getBoolean("granted"))
        assertEquals("system", cancelled.getString("audioSource"))
        assertTrue(cancelled.has("message"))
        assertFalse(SystemAudioPermission.hasPermission())

        answer(Activity.RESULT_OK, null) // OK without the grant's data is no grant
        assertFalse(event("system_audio_permission").getBoolean("granted"))

        // RESULT_OK with any non-null data counts as a grant, reported to the page and stored in
        // SystemAudioPermission.
        answer(Activity.RESULT_OK, Intent())
        assertTrue(event("system_audio_permission").getBoolean("granted"))
        assertTrue(SystemAudioPermission.hasPermission())
    }

    @Test
    fun requiredUpdateBlocksTheAppWithItsDialog() {
        // The setup activity already started against the unreachable backend, so it is destroyed
        // and a new one is built once the server offers an update.
        controller.pause().stop().destroy()
        val server = StandInServer()
        try {
            System.setProperty("fanyi.serverBaseUrl", server.start())
            System.setProperty("fanyi.token", server.serviceToken)
            // Settings are reloaded so the repository reads the new properties before the second
            // activity starts.
            SettingsRepository.get(activity).reload()
            server.updateApk = File.createTempFile("offer", ".apk").apply { writeBytes(ByteArray(1000)); deleteOnExit() }
            server.updateVersionCode = 41
            server.updateRequired = true
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            activity = controller.get()
            // The update check runs off the test thread over real HTTP, so the loop sleeps and
            // idles the looper until the condition holds or ten seconds pass.
            fun idleUntil(done: () -> Boolean) {
                val end = System.currentTimeMillis() + 10_000
                while (!done() && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
            }
            idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(dialog.isShowing)
            assertEquals(activity.getString(R.string.required_update_title), shadowOf(dialog).title)
            // A non-cancelable dialog cannot be dismissed with back, and the WebView stays
            // INVISIBLE, so the page cannot be used while the update is required.
            assertFalse(shadowOf(dialog).isCancelable)
            assertEquals(View.INVISIBLE, activity.webView.visibility)
            // Once no required update is offered, the next check lets the page show.
            server.updateRequired = false
            // Pausing and resuming is what starts the next check in this test.
            controller.pause().resume()
            idleUntil { activity.webView.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, activity.webView.visibility)
            // The blocking dialog is gone once the page is shown.
            assertFalse(dialog.isShowing)
        } finally {
            // Runs even when an assert fails, so the server does not outlive the test.
            server.shutdown()
        }
    }
}
