package com.altetix.translator

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.webkit.JavascriptInterface
import com.altetix.translator.bridge.EventBus
import com.altetix.translator.bridge.FanyiNativeBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSystemClock
import standin.StandInServer
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

/**
 * The app's start (run by .ci/start, kept out of the normal test run): the stand-in server on loopback,
 * the app's configuration pointed at it, MainActivity under Robolectric, and the host's part that
 * Robolectric leaves out: the page load finished as the WebView would, the main looper run in real time,
 * the services the app starts created, system dialogs answered as a user would (allow). It prints what
 * the page receives. The page's calls come from the file named by -Dfanyi.start.calls, one per line:
 * `method` or `method {json}`; `wait <ms>` lets the app run on; in the JSON, {{code:EMAIL:PURPOSE}} stands
 * for the verification code the stand-in last sent (its inbox).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private companion object {
        const val PERMISSIONS_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS"
    }

    private lateinit var activity: MainActivity
    private var lastJs: String? = null
    private var answered: ShadowActivity.PermissionsRequest? = null
    private val services = HashMap<ComponentName, ServiceController<Service>>()
    private var startId = 0

    @Test
    fun start() {
        val server = StandInServer()
        System.setProperty("fanyi.serverBaseUrl", server.start())
        System.setProperty("fanyi.token", server.serviceToken)
        try {
            EventBus.reset()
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

    /** Runs the main looper for [ms] of real time, doing the host's part as it goes. */
    private fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            drain()
            answerDialogs()
            hostServices()
        }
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
            shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent())
            allowed += asked.intent
        }
        while (true) {
            val started = shadow.nextStartedActivity ?: break
            if (started.action != PERMISSIONS_DIALOG && allowed.none { it.filterEquals(started) }) println("[host] opened $started")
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
}
