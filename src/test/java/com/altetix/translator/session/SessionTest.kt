/*
 * Runs translation sessions end to end under Robolectric against a StandInServer, whose address
 * and service token each test passes in as system properties. EventBus pushes are parsed into a
 * list of JSON events that the checks filter by type, and AudioRecord reads a synthetic tone.
 * RecordingService does not start by itself here, so each test takes the intent the app queued and
 * creates the service by hand. waitFor pumps the main looper until background threads have
 * produced the awaited events.
 */
package com.altetix.translator.session

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
import android.app.job.JobScheduler
import android.speech.tts.TextToSpeech
import android.os.Looper
import com.altetix.translator.audio.SystemAudioPermission
import com.altetix.translator.bridge.AccountApi
import com.altetix.translator.bridge.EventBus
import com.altetix.translator.bridge.FanyiNativeBridge
import com.altetix.translator.data.HistoryRepository
import com.altetix.translator.engine.EngineError
import com.altetix.translator.service.RecordingService
import com.altetix.translator.settings.SettingsRepository
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    /**
     * The emitter may add events from worker threads while waitFor reads the list, so a
     * copy-on-write list is used.
     */
    private val events = CopyOnWriteArrayList<JSONObject>()
    private lateinit var bridge: FanyiNativeBridge
    private var systemAudioAsks = 0

    /**
     * Gives fixed answers: microphone source, visible activity and no picture-in-picture. Each
     * permission request does nothing, except the system-audio one, which is counted.
     */
    private val host = object : FanyiNativeBridge.Host {
        override fun currentAudioSource() = "mic"
        override fun isActivityVisible() = true
        override fun isInPipMode() = false
        override fun enterPip() = ""
        override fun setKeepScreenOn(on: Boolean) {}
        override fun openUrl(url: String) {}
        override fun requestRecordPermission() {}
        override fun requestSystemAudioCapture() { systemAudioAsks++ }
        override fun requestNotificationPermission() {}
    }

    /** Microphone: tone bursts (1.2 s, 0.8 s) between silences, at real-time pace, then silence. */
    private class Speech : ShadowAudioRecord.AudioRecordSource {
        /**
         * Index of the next 16-bit sample, counted from the first read at 16 kHz.
         */
        private var pos = 0L
        /**
         * Wall-clock time of the first read; 0 means that no read has happened yet.
         */
        private var t0 = 0L
        /**
         * At 16,000 samples per second, 6,400 to 25,600 is 0.4 s to 1.6 s and 44,800 to 57,600 is
         * 2.8 s to 3.6 s, which gives the 1.2 s and 0.8 s bursts.
         */
        private fun voiced(s: Long) = s in 6_400L until 25_600L || s in 44_800L until 57_600L
        override fun readInByteArray(data: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
            if (t0 == 0L) t0 = System.nanoTime()
            // size counts bytes, so n is the number of 16-bit samples; an odd last byte is left
            // unwritten.
            val n = size / 2
            for (i in 0 until n) {
                val s = pos + i
                // A 440 Hz sine at amplitude 8000 during the bursts, and zero otherwise.
                val v = if (voiced(s)) (8000 * sin(2 * PI * 440 * s / 16000.0)).toInt() else 0
                // Little-endian PCM: the low byte first, then the high byte.
                data[off + 2 * i] = v.toByte(); data[off + 2 * i + 1] = (v shr 8).toByte()
            }
            pos += n
            // Nanoseconds by which the samples produced run ahead of real time. After 3,200
            // samples (0.2 s) read 50 ms after the first call, ahead is 150 ms and the read sleeps
            // that long.
            val ahead = pos * 1_000_000_000L / 16000 - (System.nanoTime() - t0)
            if (ahead > 0) Thread.sleep(ahead / 1_000_000)
            return 2 * n
        }
    }

    @Before fun up() {
        // The app's settings take the server address and token from these properties, so they are
        // set before SessionController.init runs and before the bridge is built.
        System.setProperty("fanyi.serverBaseUrl", server.start())
        System.setProperty("fanyi.token", server.serviceToken)
        EventBus.reset()
        // Each push arrives as a script call; the JSON argument between "push(" and the trailing
        // ");" is parsed and stored.
        EventBus.setEmitter { js -> events.add(JSONObject(js.substringAfter("push(").removeSuffix(");"))) }
        SessionController.init(app)
        // SessionController's state lasts across tests, so a permission callback left by an
        // earlier test is cleared.
        SessionController.onPermissionRequired = null
        ShadowAudioRecord.setSource(Speech())
        bridge = FanyiNativeBridge(app, host)
    }

    @After fun down() {
        if (SessionController.isRunning()) SessionController.stop()
        ShadowAudioRecord.clearSource()
        EventBus.setEmitter(null)
        server.shutdown()
        System.clearProperty("fanyi.serverBaseUrl"); System.clearProperty("fanyi.token")
    }

    private fun signIn() {
        val api = AccountApi(app)
        assertTrue(api.sendVerifyCode("s@ex.test").ok)
        val r = api.register("s@ex.test", "password1", server.verifyCode("s@ex.test", "register")!!)
        api.saveLogin(r.body.getString("token"), "s@ex.test")
        SettingsRepository.get(app).reload()
        assertTrue(api.claim().ok)
    }

    /**
     * Returns the record and its lines as a pair and closes the repository after the read; the !!
     * fails the test when no record has that id.
     */
    private fun saved(id: Long) = HistoryRepository(app).run { get(id).also { close() } }!!

    private fun of(type: String) = events.filter { it.optString("type") == type }

    /** Runs the main looper (events, timer) while background threads work. */
    private fun waitFor(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events: ${events.map { it.optString("type") }}" }
            // Advances the paused main looper by 50 ms so that posted callbacks and timer ticks
            // run, then sleeps 50 ms of real time for the worker threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /**
     * Takes the queued intent, checks that it targets RecordingService, then creates the service
     * and gives it one start command. The service must have posted a foreground notification by
     * then.
     */
    private fun startServiceAsTheSystemDoes(): RecordingService {
        val intent = shadowOf(app).nextStartedService
        assertEquals(RecordingService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        return service
    }

    @Test fun micSessionRunsThroughTheStandInAndIsSaved() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Releasing and initialising again makes a new TextToSpeech whose shadow becomes the last
        // instance; waitFor allows it to appear after init returns.
        TtsManager.release(); TtsManager.init(app)
        waitFor("tts engine") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reporting success and registering a Chinese voice lets translations into zh be spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        // tts asks for translations to be spoken; the session reports connecting until
        // RecordingService runs.
        val start = JSONObject(bridge.startSession("""{"sourceLang":"en","targetLang":"zh","tts":true}"""))
        assertEquals("connecting", start.getString("status"))
        startServiceAsTheSystemDoes()

        waitFor("two finals with translations") { of("translation").size >= 2 }
        assertTrue(of("asr_partial").isNotEmpty())
        assertEquals(listOf("speech 1", "speech 2"), of("asr_final").map { it.getString("text").substringBefore(" (") })
        assertEquals("[zh] speech 1", of("translation")[0].getString("text").substringBefore(" ("))
        assertTrue(of("session_line").any { it.getJSONObject("line").getString("status") == "translated" })
        waitFor("level and timer") { of("audio_level").isNotEmpty() && of("timer").isNotEmpty() }
        // Only the later translation is awaited, as the last text spoken through the shadow.
        waitFor("spoken translation") { tts.lastSpokenText?.startsWith("[zh] speech 2") == true }

        // Session extras: no on-device re-translation of a line (refused, also as its translation event); the summary is saved.
        val lineId = of("asr_final")[0].getString("lineId")
        assertEquals("REALTIME_MT_DISABLED", JSONObject(bridge.retranslate("""{"lineId":"$lineId"}""")).getString("error"))
        waitFor("retranslate refusal") { of("translation").any { it.getString("lineId") == lineId && it.optJSONObject("error")?.getString("code") == "REALTIME_MT_DISABLED" } }
        // The spaces around the summary are expected to be trimmed when the record is read back.
        assertTrue(JSONObject(bridge.setSessionSummary("""{"summary":" 会议纪要 "}""")).getBoolean("saved"))

        assertTrue(JSONObject(bridge.pauseSession()).getBoolean("ok"))
        // A paused session is not running, so a second pause is refused; in the same way, a
        // resumed session is not paused.
        assertEquals("NOT_RUNNING", JSONObject(bridge.pauseSession()).getString("error"))
        assertTrue(SessionController.isPaused())
        assertTrue(JSONObject(bridge.resumeSession()).getBoolean("ok"))
        assertEquals("NOT_PAUSED", JSONObject(bridge.resumeSession()).getString("error"))

        val stop = JSONObject(bridge.stopSession())
        val id = stop.getLong("recordId")
        assertEquals(2, stop.getInt("lines"))
        waitFor("session_ended") { of("session_ended").isNotEmpty() }
        assertEquals(id, of("session_ended")[0].getLong("recordId"))
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        val (record, lines) = saved(id)
        assertEquals("会议纪要", record.summary)
        assertEquals(listOf("[zh] speech 1", "[zh] speech 2"), lines.map { it.translated!!.substringBefore(" (") })
        val wav = File(record.audioPath!!)
        assertEquals("RIFF", String(wav.readBytes().copyOf(4)))
        // A 44-byte WAV header plus 57,600 samples of 2 bytes each comes to 115,244 bytes, so the
        // recording reaches at least the end of the second burst at 3.6 s.
        assertTrue(wav.length() > 44 + 2 * 57_600)
    }

    @Test fun startRefusalsAndTheMicrophonePermissionWait() {
        assertEquals("UNAUTHORIZED", JSONObject(bridge.startSession("{}")).getString("error"))
        signIn()
        // Using the same language for source and target is a bad request.
        val same = JSONObject(bridge.startSession("""{"sourceLang":"en","targetLang":"en"}"""))
        assertEquals("BAD_REQUEST", same.getString("error"))
        assertEquals("NOT_RUNNING", JSONObject(bridge.pauseSession()).getString("error"))
        assertEquals("NOT_PAUSED", JSONObject(bridge.resumeSession()).getString("error"))

        // No permission and nobody to ask: refused.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val denied = JSONObject(bridge.startSession("""{"sourceLang":"en","targetLang":"zh"}"""))
        assertEquals("AUDIO_PERMISSION_DENIED", denied.getString("error"))
        assertFalse(SessionController.isRunning())

        // With the activity asking: the session waits; refused at the dialog, it ends.
        val asked = mutableListOf<String>()
        SessionController.onPermissionRequired = { asked += it }
        assertEquals("waiting_permission", JSONObject(bridge.startSession("""{"sourceLang":"en","targetLang":"zh"}""")).getString("status"))
        // A refusal ends the waiting session and leaves its error code to read back.
        SessionController.onPermissionResult(Manifest.permission.RECORD_AUDIO, false)
        assertFalse(SessionController.isRunning())
        assertEquals("AUDIO_PERMISSION_DENIED", SessionController.debugLastErrorCode())

        // Waiting again, then granted: the session goes on.
        val waiting = JSONObject(bridge.startSession("""{"sourceLang":"en","targetLang":"zh"}"""))
        assertEquals("waiting_permission", waiting.getString("status"))
        // Idling runs anything still queued on the main looper before asked is checked: one
        // request from each of the two waits.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.RECORD_AUDIO), asked)
        // While it waits for permission, the session already counts as running, yet no service has
        // been started.
        assertEquals("SESSION_ALREADY_RUNNING", JSONObject(bridge.startSession("{}")).getString("error"))
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant lets the session go on: RecordingService is started and the controller reaches
        // RUNNING.
        SessionController.onPermissionResult(Manifest.permission.RECORD_AUDIO, true)
        startServiceAsTheSystemDoes()
        waitFor("listening") { of("session_state").any { it.getString("status") == "listening" } }
        assertEquals(SessionController.Phase.RUNNING, SessionController.currentPhase())
    }

    @Test fun fatalAsrErrorEndsAndSavesTheSession() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        bridge.startSession("""{"chatMode":"auto","targetLang":"zh"}""")
        startServiceAsTheSystemDoes()
        waitFor("first translation") { of("translation").isNotEmpty() }
        // Auto chat mode: a setting that has nothing to do with languages leaves the stream as it is.
        bridge.saveSettings("""{"autoSpeak":true}""")
        // Half a second and an idle give any restart caused by the save time to post its state
        // before the check.
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(of("session_state").none { it.optString("message") == "正在切换语言…" })
        // What CloudAsr reports when the server closes with 4003 (minutes used up).
        AsrEngineListener().onError(EngineError("INSUFFICIENT_BALANCE", "分钟数已用完，请充值"))
        // The error is reported through a newly made listener, yet it is expected to end the
        // running session and save it.
        waitFor("session_ended") { of("session_ended").isNotEmpty() }
        assertTrue(of("error").any { it.getString("code") == "INSUFFICIENT_BALANCE" && it.getBoolean("fatal") })
        assertFalse(SessionController.isRunning())
        val id = of("session_ended")[0].getLong("recordId")
        // The line translated before the error is kept in the saved record.
        assertEquals("[zh] speech 1", saved(id).second[0].translated!!.substringBefore(" ("))
    }

    @Test fun removedTaskSavesTheSessionAndTheJobFinishesItsNotes() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        bridge.startSession("""{"sourceLang":"en","targetLang":"zh"}""")
        val service = startServiceAsTheSystemDoes()
        waitFor("first translation") { of("translation").isNotEmpty() }
        // Removing the task, with no intent, saves the session at once and makes the service stop
        // itself.
        service.onTaskRemoved(null)
        assertFalse(SessionController.isRunning())
        assertTrue(shadowOf(service).isStoppedBySelf)
        // single() fails unless exactly one record was saved; likewise, exactly one job, for
        // AiNotesJobService, must be pending.
        val id = HistoryRepository(app).run { list(null).also { close() } }.single().id
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(AiNotesJobService::class.java.name, job.service.className)

        // Running the pending notes work here is expected to return false.
        assertFalse(AiNotesWorker.runPending(app))
        val (record, lines) = saved(id)
        assertEquals("speech 1", lines[0].origin.substringBefore(" ("))
        // Under a minute: the server's title only, no notes.
        assertEquals(AiNotesWorker.STATUS_SKIPPED to lines[0].origin, record.aiStatus to record.title)
        assertTrue(File(record.audioPath!!).length() > 44)

        // With saveAudio off at the start, the killed session is saved without its recording.
        bridge.saveSettings("""{"saveAudio":false}""")
        ShadowAudioRecord.setSource(Speech())
        events.clear()
        bridge.startSession("""{"sourceLang":"en","targetLang":"zh"}""")
        val again = startServiceAsTheSystemDoes()
        waitFor("translation") { of("translation").isNotEmpty() }
        again.onTaskRemoved(null)
        assertFalse(HistoryRepository(app).run { list(null).also { close() } }.single { it.id != id }.hasAudio)
    }

    /** Stands in for the system's projection token that the grant's result intent carries. */
    class Projection : IMediaProjection.Stub() {
        var callback: IMediaProjectionCallback? = null
        var stopped = false
        override fun start(c: IMediaProjectionCallback?) { callback = c }
        override fun stop() { stopped = true; callback?.onStop() }
        override fun canProjectAudio() = true
        override fun canProjectVideo() = false
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(c: IMediaProjectionCallback?) {}
        override fun unregisterCallback(c: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): android.app.ActivityOptions.LaunchCookie? = null
        override fun setLaunchCookie(c: android.app.ActivityOptions.LaunchCookie?) {}
        override fun getTaskId() = -1
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(id: Int) {}
    }

    @Test fun systemAudioSessionNeedsAndTakesTheStoredGrant() {
        signIn()
        SystemAudioPermission.clear()
        val system = """{"audioSource":"system","sourceLang":"en","targetLang":"zh"}"""
        // With no grant, the bridge asks the host for capture once and reports that permission is
        // needed.
        assertTrue(JSONObject(bridge.startSession(system)).getBoolean("needsSystemAudioPermission"))
        assertEquals(1, systemAudioAsks)
        val cfg = SessionController.StartConfig("system", "cloud", "en", "zh", "未分类", true, false, "system")
        // Starting the controller directly, past the bridge, without a grant is refused and starts
        // no service.
        assertEquals("SYSTEM_AUDIO_DENIED", SessionController.start(cfg).getString("error"))
        assertFalse(SessionController.isRunning())
        assertNull(shadowOf(app).nextStartedService)

        // Granted, as MainActivity stores the projection dialog's result: a media-projection service, whose
        // readiness makes the projection from the grant (used once). Robolectric has no playback capture, so
        // the capture fails there: a fatal error, the projection and the service stopped.
        val projection = Projection()
        // The grant's result intent carries the projection binder under the platform's
        // media-projection extra.
        SystemAudioPermission.store(Activity.RESULT_OK, Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection) }))
        assertEquals("connecting", JSONObject(bridge.startSession(system)).getString("status"))
        // A system-audio session runs the service as a media-projection foreground service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, startServiceAsTheSystemDoes().foregroundServiceType)
        waitFor("capture failure") { !SessionController.isRunning() }
        assertNotNull(projection.callback)
        assertTrue(projection.stopped)
        // The grant is used up once the projection has been made from it.
        assertFalse(SystemAudioPermission.hasPermission())
        assertTrue(of("error").any { it.getString("code") == "SYSTEM_AUDIO_DENIED" && it.getBoolean("fatal") })
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
