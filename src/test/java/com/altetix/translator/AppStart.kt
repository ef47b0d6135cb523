package com.altetix.translator

import android.app.Activity
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import com.altetix.translator.bridge.EventBus
import com.altetix.translator.bridge.FanyiNativeBridge
import com.altetix.translator.session.SessionTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowJobService
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import standin.StandInServer
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The app's start (run by .ci/start, kept out of the normal test run): the stand-in server on loopback,
 * the app's configuration pointed at it, MainActivity under Robolectric, and the host's part that
 * Robolectric leaves out: the page load finished as the WebView would, the main looper run in real time,
 * the services the app starts created and the jobs it schedules run when due, system dialogs answered as
 * a user would (allow), a speech engine, media durations from WAV headers and a picture-in-picture device.
 * It prints what the page receives. The page's calls come from the file named by -Dfanyi.start.calls, one
 * per line: `method` or `method {json}`; `wait <ms>` lets the app run on; in the JSON, {{code:EMAIL:PURPOSE}}
 * stands for the verification code the stand-in last sent (its inbox). Host lines: `mic FILE.wav` (16-bit
 * PCM, mono, 16 kHz) is what the microphone hears from then on, at real-time pace, then silence; `plays FILE.wav`
 * (16-bit PCM, stereo, 48 kHz) is what other apps play from then on, for a system-audio session to capture;
 * `offerUpdate FILE CODE [required]` makes the stand-in offer FILE as version CODE; `removeTask` swipes
 * the app away (the running services get onTaskRemoved).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppStart.PlaybackCapture::class])
class AppStart {
    private companion object {
        const val PERMISSIONS_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS"
    }

    private lateinit var activity: MainActivity
    private var lastJs: String? = null
    private var answered: ShadowActivity.PermissionsRequest? = null
    private val services = HashMap<ComponentName, ServiceController<Service>>()
    private var startId = 0
    private val jobsDue = HashMap<Int, Long>()
    private val jobsRunning = HashMap<Int, ServiceController<JobService>>()
    private var tts: TextToSpeech? = null
    private var spoken = 0
    private var dialogs = 0
    private var heard: ShadowAudioRecord.AudioRecordSource = object : ShadowAudioRecord.AudioRecordSource {}
    private var played: ShadowAudioRecord.AudioRecordSource = object : ShadowAudioRecord.AudioRecordSource {}

    @Test
    fun start() {
        val server = StandInServer()
        System.setProperty("fanyi.serverBaseUrl", server.start())
        System.setProperty("fanyi.token", server.serviceToken)
        try {
            EventBus.reset()
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
            // MediaPlayer knows a recording's duration from its WAV header.
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
            ShadowMediaPlayer.setMediaInfoProvider { source ->
                val (_, size, byteRate) = wav(File(path.get(source) as String))
                ShadowMediaPlayer.MediaInfo((size * 1000 / byteRate).toInt(), 0)
            }
            // The microphone hears `mic`'s file; a playback capture (a remote-submix recorder) gets `plays`' file.
            ShadowAudioRecord.setSourceProvider { if (it.audioSource == MediaRecorder.AudioSource.REMOTE_SUBMIX) played else heard }
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            activity = controller.get()
            val web = shadowOf(activity.webView)
            println("[start] page ${web.lastLoadedUrl}")
            web.webViewClient.onPageFinished(activity.webView, web.lastLoadedUrl)
            run(1500)
            val bridge = web.getJavascriptInterface("fanyiNative") as FanyiNativeBridge
            System.getProperty("fanyi.start.calls")?.let { File(it).readLines() }.orEmpty()
                .map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
                    val name = line.substringBefore(' ')
                    // {{code:EMAIL:PURPOSE}} reads the stand-in's inbox (the last code sent).
                    val arg = Regex("""\{\{code:([^:]+):([^}]+)}}""").replace(line.substringAfter(' ', "").trim()) {
                        server.verifyCode(it.groupValues[1], it.groupValues[2]).orEmpty()
                    }
                    if (name == "wait") return@forEach run(arg.toLong())
                    if (host(name, arg, server)) return@forEach run(1500)
                    val method = FanyiNativeBridge::class.java.methods
                        .firstOrNull { it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java) }
                    println("[call] $line")
                    var reply: Any? = "no bridge method $name"
                    // A WebView runs the page's calls on its own bridge thread, not on the main thread.
                    if (method != null) thread(name = "JavaBridge") {
                        reply = if (method.parameterCount == 0) method.invoke(bridge) else method.invoke(bridge, arg.ifEmpty { "{}" })
                    }.let { while (it.isAlive) run(20) }
                    println("[reply] $reply")
                    run(1500)
                }
            controller.pause().stop().destroy()
            services.values.forEach { it.destroy() }
        } finally {
            server.shutdown()
        }
    }

    /** The host's lines: what the microphone hears or other apps play, an update the stand-in offers, the task swiped away. */
    private fun host(name: String, arg: String, server: StandInServer): Boolean {
        val args = arg.split(' ').filter { it.isNotEmpty() }
        when (name) {
            "mic", "plays" -> {
                val (at, size, byteRate) = wav(File(arg))
                val mic = name == "mic"
                require(byteRate == if (mic) 32000 else 192000) { "$name: $arg is not 16-bit PCM, " + if (mic) "mono, 16 kHz" else "stereo, 48 kHz" }
                if (mic) heard = WavSource(File(arg), at, size, byteRate) else played = WavSource(File(arg), at, size, byteRate)
                println(if (mic) "[host] microphone hears $arg" else "[host] other apps play $arg")
            }
            "offerUpdate" -> {
                server.updateApk = File(args[0])
                server.updateVersionCode = args[1].toInt()
                server.updateRequired = args.getOrNull(2) == "required"
                println("[host] stand-in offers ${args[0]} as version ${args[1]}" + if (server.updateRequired) ", required" else "")
            }
            "removeTask" -> {
                println("[host] task removed")
                services.values.forEach { it.get().onTaskRemoved(activity.intent) }
            }
            else -> return false
        }
        return true
    }

    /** A WAV file's data offset, data size and bytes per second, from its header. */
    private fun wav(file: File): Triple<Long, Long, Int> {
        RandomAccessFile(file, "r").use { f ->
            fun int() = Integer.reverseBytes(f.readInt())
            var byteRate = 0
            f.seek(12)
            while (true) {
                val id = String(ByteArray(4).also { f.readFully(it) }, Charsets.US_ASCII)
                val size = int().toLong() and 0xffffffffL
                if (id == "data") return Triple(f.filePointer, minOf(size, f.length() - f.filePointer), byteRate)
                if (id == "fmt ") { f.skipBytes(8); byteRate = int(); f.seek(f.filePointer - 12) }
                f.seek(f.filePointer + size + size % 2)
            }
        }
    }

    /** What a recorder reads: the file's samples at real-time pace from the first read, then silence. */
    private class WavSource(file: File, at: Long, private val size: Long, private val byteRate: Int) : ShadowAudioRecord.AudioRecordSource {
        private val input = RandomAccessFile(file, "r").apply { seek(at) }
        private var pos = 0L
        private var t0 = 0L
        override fun readInByteArray(data: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
            if (t0 == 0L) t0 = System.nanoTime()
            val n = minOf(size.toLong(), maxOf(0L, this.size - pos)).toInt()
            input.readFully(data, off, n)
            data.fill(0, off + n, off + size)
            pos += size
            val ahead = pos * 1_000_000_000L / byteRate - (System.nanoTime() - t0)
            if (ahead > 0) Thread.sleep(ahead / 1_000_000)
            return size
        }
    }

    /** Runs the main looper for [ms] of real time, doing the host's part as it goes. */
    private fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            drain()
            answerDialogs()
            hostServices()
            hostJobs()
            hostSpeech()
        }
    }

    /** Runs each job the app schedules once it is due, until it calls jobFinished (rescheduled after its backoff). */
    @Suppress("UNCHECKED_CAST")
    private fun hostJobs() {
        val scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)!!
        val now = SystemClock.elapsedRealtime()
        val pending = scheduler.allPendingJobs
        jobsDue.keys.retainAll(pending.map { it.id }.toSet())
        pending.forEach { job ->
            if (jobsDue.getOrPut(job.id) { now + job.minLatencyMillis } > now || job.id in jobsRunning) return@forEach
            drain()
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create()
            println("[host] job ${job.id} (${job.service.shortClassName}) started")
            jobsRunning[job.id] = service
            service.get().onStartJob(JobParameters(null, null, job.id, job.extras, Bundle(), null, 0, false, false, false, null, null, null))
        }
        jobsRunning.entries.removeAll { (id, service) ->
            val shadow = Shadow.extract<ShadowJobService>(service.get())
            shadow.isJobFinished.also {
                if (!it) return@also
                drain()
                service.destroy()
                val job = scheduler.getPendingJob(id)
                if (shadow.isRescheduleNeeded && job != null) jobsDue[id] = now + job.initialBackoffMillis
                else { scheduler.cancel(id); jobsDue.remove(id) }
                println("[host] job $id finished" + if (shadow.isRescheduleNeeded) ", rescheduled" else "")
            }
        }
    }

    /** The speech engine: answers each new engine's init with SUCCESS, every language available, and prints what it speaks. */
    private fun hostSpeech() {
        val latest = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        if (latest !== tts) {
            tts = latest
            spoken = 0
            Locale.getAvailableLocales().forEach { ShadowTextToSpeech.addLanguageAvailability(it) }
            shadowOf(latest).onInitListener.onInit(TextToSpeech.SUCCESS)
            println("[host] speech engine ready")
        }
        val said = shadowOf(latest).spokenTextList
        said.drop(spoken).forEach { println("[host] spoke $it") }
        spoken = said.size
    }

    /** Runs the main looper's due tasks one by one, printing each event the page receives. */
    private fun drain() {
        val looper = shadowOf(Looper.getMainLooper())
        while (looper.nextScheduledTaskTime.let { it != Duration.ZERO && it.toMillis() <= SystemClock.uptimeMillis() }) {
            looper.runOneTask()
            val js = shadowOf(activity.webView).lastEvaluatedJavascript
            if (js != lastJs) {
                lastJs = js
                println("[page] " + js.removePrefix("window.FanyiEvents&&window.FanyiEvents.push(").removeSuffix(");"))
            }
        }
    }

    private fun answerDialogs() {
        val shown = ShadowDialog.getShownDialogs()
        shown.drop(dialogs).forEach { println("[host] dialog ${Shadow.extract<ShadowDialog>(it).title}") }
        dialogs = shown.size
        val shadow = shadowOf(activity)
        shadow.lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
            answered = request
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            println("[host] allowed ${request.requestedPermissions.joinToString()}")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        val allowed = mutableListOf<Intent>()
        while (true) {
            val asked = shadow.nextStartedActivityForResult ?: break
            // requestCode -1 is a plain start; the permission dialog was answered above.
            if (asked.requestCode < 0 || asked.intent.action == PERMISSIONS_DIALOG) continue
            println("[host] allowed ${asked.intent}")
            drain()
            // The screen-capture grant carries the projection token (the host's IMediaProjection).
            val capture = activity.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()
            shadow.receiveResult(asked.intent, Activity.RESULT_OK, if (!asked.intent.filterEquals(capture)) Intent() else Intent().putExtras(
                Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", SessionTest.Projection()) }))
            allowed += asked.intent
        }
        while (true) {
            val started = shadow.nextStartedActivity ?: break
            if (started.action != PERMISSIONS_DIALOG && allowed.none { it.filterEquals(started) }) println("[host] opened $started")
            if (started.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                println("[host] allowed installing packages")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun hostServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            drain() // a service controller runs the looper itself
            val service = services.getOrPut(intent.component!!) {
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
            }
            println("[host] service ${intent.component!!.shortClassName} started")
            service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            drain()
            services.remove(intent.component)?.destroy()?.let { println("[host] service ${intent.component!!.shortClassName} stopped") }
        }
        services.entries.removeAll { (name, service) ->
            shadowOf(service.get()).isStoppedBySelf.also { if (it) { drain(); service.destroy(); println("[host] service ${name.shortClassName} stopped itself") } }
        }
    }

    /**
     * Playback capture, which Robolectric can't build (it registers an audio policy with the system): a
     * remote-submix recorder of the format and buffer the capture asks for, fed by `plays`.
     */
    @Implements(AudioRecord.Builder::class)
    class PlaybackCapture {
        @RealObject private lateinit var builder: AudioRecord.Builder

        @Implementation
        protected fun buildAudioPlaybackCaptureRecord(): AudioRecord = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.REMOTE_SUBMIX)
            .setAudioFormat(ReflectionHelpers.getField(builder, "mFormat"))
            .setBufferSizeInBytes(ReflectionHelpers.getField(builder, "mBufferSizeInBytes"))
            .build()
    }
}
