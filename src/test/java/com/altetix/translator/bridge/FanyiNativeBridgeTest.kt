/*
 * Drives FanyiNativeBridge directly with JSON strings, as the page would, and checks both its
 * immediate replies and the events it emits through EventBus. A call either replies synchronously,
 * or replies ok with a requestId and later emits a result event carrying that id; await and async
 * match events by type and id, idling the main looper while they poll. FakeHost takes the
 * activity's place, recording opened URLs and shared files and returning a settable
 * picture-in-picture answer. The local server keeps accounts, codes, orders and update offers, so
 * most tests sign up first. Its address and token reach the app through system properties set
 * before the bridge is built.
 */
package com.altetix.translator.bridge

import android.os.Looper
import android.speech.tts.TextToSpeech
import com.altetix.translator.audio.WavWriter
import com.altetix.translator.data.HistoryRepository
import com.altetix.translator.data.Line
import com.altetix.translator.session.SessionController
import com.altetix.translator.session.TtsManager
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import standin.StandInServer

/** The page's jobs through the bridge: JSON in, JSON out, result events through EventBus, stand-in server behind. */
@RunWith(RobolectricTestRunner::class)
class FanyiNativeBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    /**
     * A copy-on-write list, so await can scan and remove while emits from other threads append.
     */
    private val events = CopyOnWriteArrayList<JSONObject>()
    private val host = FakeHost()
    private lateinit var bridge: FanyiNativeBridge

    /**
     * Reports a visible activity that uses the mic and is never in picture-in-picture; enterPip
     * returns whatever pip holds, and the bridge turns that into its reply.
     */
    class FakeHost : FanyiNativeBridge.Host {
        val opened = ArrayList<String>(); val shared = ArrayList<File>(); var pip = ""
        override fun currentAudioSource() = "mic"
        override fun isActivityVisible() = true
        override fun isInPipMode() = false
        override fun enterPip() = pip
        override fun setKeepScreenOn(on: Boolean) {}
        override fun openUrl(url: String) { opened += url }
        override fun requestRecordPermission() {}
        override fun requestSystemAudioCapture() {}
        override fun requestNotificationPermission() {}
        /**
         * Returning true lets the folder export report shared.
         */
        override fun shareFile(file: File, mimeType: String, chooserTitle: String): Boolean { shared += file; return true }
    }

    @Before fun up() {
        // The properties are set before the bridge is constructed at the end of up.
        System.setProperty("fanyi.serverBaseUrl", server.start())
        System.setProperty("fanyi.token", server.serviceToken)
        EventBus.reset()
        // Strips the JavaScript push wrapper, so each event is kept as its JSON object.
        EventBus.setEmitter { js -> events += JSONObject(js.substringAfter("FanyiEvents.push(").removeSuffix(");")) }
        bridge = FanyiNativeBridge(app, host)
    }

    @After fun down() {
        EventBus.setEmitter(null)
        bridge.release()
        server.shutdown()
        System.clearProperty("fanyi.serverBaseUrl"); System.clearProperty("fanyi.token")
    }

    /**
     * Turns pairs into a JSON string; org.json's put removes the key for a null value, so a null
     * mime in img() sends no mime at all.
     */
    private fun j(vararg p: Pair<String, Any?>) = JSONObject().apply { p.forEach { put(it.first, it.second) } }.toString()
    /**
     * Reads an error code from either shape, an error object with a code or a plain error string;
     * a reply with neither gives an empty string.
     */
    private fun code(reply: String) = JSONObject(reply).let { it.optJSONObject("error")?.optString("code") ?: it.optString("error") }
    /**
     * Fails with the whole reply as the message when ok is false; a reply lacking ok throws from
     * getBoolean.
     */
    private fun ok(reply: String) = JSONObject(reply).also { assertTrue(reply, it.getBoolean("ok")) }

    /**
     * Polls for up to 20 s, idling the main looper each round so tasks posted there can emit; the
     * match is removed, so a later await for the same type gets the next event.
     */
    private fun await(type: String, requestId: String? = null): JSONObject {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            events.firstOrNull { it.optString("type") == type && (requestId == null || it.optString("requestId") == requestId) }
                ?.let { events.remove(it); return it }
            Thread.sleep(10)
        }
        // fail is a void Java method, so the throw gives the fall-through path the Nothing type
        // the return needs.
        fail("no $type event; got $events"); throw AssertionError()
    }

    /** An async call: answers pending at once, then its result event with the same requestId. */
    private fun async(type: String, reply: String): JSONObject = await(type, ok(reply).getString("requestId"))
    private fun okEvent(type: String, reply: String) = async(type, reply).also { assertTrue(it.toString(), it.getBoolean("ok")) }

    /**
     * Sends a verification code, reads it back from the server and registers with it; the bridge
     * keeps the returned session, so later calls run signed in.
     */
    private fun signUp(email: String) {
        okEvent("send_code_result", bridge.sendVerifyCode(j("email" to email)))
        val auth = okEvent("auth_result", bridge.register(j("email" to email, "password" to "password1",
            "code" to server.verifyCode(email, "register"))))
        assertEquals(email, auth.getString("email"))
        assertTrue(auth.getString("token").isNotBlank())
    }

    @Test fun settingsMaskTheTokenAndIgnoreServerFields() {
        assertEquals("易译", ok(bridge.appInfo()).getString("appName"))
        // The page also sends serverBaseUrl and token, but only targetLang is kept.
        val saved = ok(bridge.saveSettings(j("targetLang" to "ja", "serverBaseUrl" to "http://127.0.0.1:1", "token" to "page-token")))
            .getJSONObject("settings")
        assertEquals("ja", saved.getString("targetLang"))
        val got = ok(bridge.getSettings())
        // The base URL still comes from the system property and the token reads back as eight
        // asterisks; getString turns the boolean hasToken into true.
        assertEquals(listOf("ja", System.getProperty("fanyi.serverBaseUrl"), "********", "true"),
            listOf(got.getString("targetLang"), got.getString("serverBaseUrl"), got.getString("token"), got.getJSONObject("settings").getString("hasToken")))
        // Neither the configured token nor the page's token appears anywhere in the reply.
        assertFalse(got.toString().contains(server.serviceToken) || got.toString().contains("page-token"))
    }

    @Test fun accountRegisterMeClaimLogout() {
        // me works while signed out, reporting loggedIn false rather than refusing.
        assertFalse(okEvent("me_result", bridge.me(j())).getBoolean("loggedIn"))
        signUp("u@ex.test")
        val me = okEvent("me_result", bridge.me(j()))
        // getString turns boolean and number values into text, so one list compares them all.
        assertEquals(listOf("true", "u@ex.test", "30"), listOf(me.getString("loggedIn"), me.getString("email"), me.getString("minutesLeft")))
        assertFalse(okEvent("claim_result", bridge.claimDevice(j())).getBoolean("claimed"))
        // logout replies at once and then emits a me_result with requestId logout for the guest
        // state.
        assertTrue(ok(bridge.logout()).getBoolean("loggedOut"))
        val guest = await("me_result", "logout")
        assertEquals(listOf(false, ""), listOf(guest.getBoolean("loggedIn"), guest.getString("email")))
        assertFalse(AccountApi(app).hasUserToken())
        // Once signed out, listAuthSessions is refused in its immediate reply.
        assertEquals("UNAUTHORIZED", code(bridge.listAuthSessions(j())))
        // signing in again with the password works; a wrong one reaches the page as the server's error
        assertEquals("INVALID_CREDENTIALS", async("auth_result", bridge.login(j("email" to "u@ex.test", "password" to "wrong-pass"))).getJSONObject("error").getString("code"))
        okEvent("auth_result", bridge.login(j("email" to "u@ex.test", "password" to "password1")))
    }

    @Test fun passwordsAndSignInSessions() {
        signUp("p@ex.test")
        // Signing in again adds a second session next to the one from sign-up.
        okEvent("auth_result", bridge.login(j("email" to "p@ex.test", "password" to "password1")))
        val sessions = okEvent("auth_sessions_result", bridge.listAuthSessions(j())).getJSONArray("sessions")
        assertEquals(2, sessions.length())
        // The session not marked current is the one from sign-up; revoking it leaves one.
        val other = (0 until 2).map { sessions.getJSONObject(it) }.first { !it.getBoolean("current") }.getString("id")
        assertTrue(okEvent("auth_session_revoke_result", bridge.revokeAuthSession(j("sessionId" to other))).getBoolean("revoked"))
        assertEquals(1, okEvent("auth_sessions_result", bridge.listAuthSessions(j())).getJSONArray("sessions").length())

        // A too-short new password is refused in the immediate reply, so the old password still
        // works for the change below.
        assertEquals("VALIDATION_ERROR", code(bridge.changePassword(j("oldPassword" to "password1", "newPassword" to "short"))))
        okEvent("change_password_result", bridge.changePassword(j("oldPassword" to "password1", "newPassword" to "password2")))
        okEvent("auth_result", bridge.login(j("email" to "p@ex.test", "password" to "password2")))

        // The reset flow runs signed out: a code with purpose reset, then a new password that the
        // next sign-in uses.
        ok(bridge.logout())
        okEvent("send_code_result", bridge.sendVerifyCode(j("email" to "p@ex.test", "purpose" to "reset")))
        okEvent("password_reset_result", bridge.resetPassword(j("email" to "p@ex.test",
            "code" to server.verifyCode("p@ex.test", "reset"), "newPassword" to "password3")))
        okEvent("auth_result", bridge.login(j("email" to "p@ex.test", "password" to "password3")))
    }

    @Test fun purchaseReachesTheServerAndStaysUnpaid() {
        signUp("buyer@ex.test")
        // A made-up redeem code reaches the server and comes back as INVALID_CODE in the event.
        assertEquals("INVALID_CODE", async("redeem_result", bridge.redeem(j("code" to "FREE-MINUTES"))).getJSONObject("error").getString("code"))
        assertTrue(okEvent("purchase_url_result", bridge.getPurchaseUrl(j())).has("url"))
        val pkg = okEvent("payment_config_result", bridge.paymentConfig(j())).getJSONArray("packages").getJSONObject(0).getString("id")
        // The method is sent as WeChat and comes back lowercased.
        val order = okEvent("payment_order_result", bridge.createPaymentOrder(j("packageId" to pkg, "method" to "WeChat")))
        assertEquals("wechat", order.getString("method"))
        // The order number is passed as orderId; with nothing paid, the order stays pending.
        val status = okEvent("payment_order_status_result", bridge.queryPaymentOrder(j("orderId" to order.getString("orderNo"))))
        assertEquals(listOf(false, "pending"), listOf(status.getBoolean("paid"), status.getString("status")))
    }

    @Test fun adminGetsAnswersOthersAreRefused() {
        // The account made by this sign-up gets admin answers, as the successful admin calls below
        // show.
        signUp("admin@standin.test")
        assertEquals(3, okEvent("admin_codes_result", bridge.adminGenerateCodes(j("minutes" to 60, "count" to 3, "note" to "t"))).getJSONArray("codes").length())
        assertEquals("admin@standin.test", okEvent("admin_users_result", bridge.adminListUsers(j("query" to "admin")))
            .getJSONArray("users").getJSONObject(0).getString("email"))
        okEvent("admin_set_url_result", bridge.adminSetPurchaseUrl(j("url" to "https://127.0.0.1/buy")))
        assertEquals("https://127.0.0.1/buy", okEvent("purchase_url_result", bridge.getPurchaseUrl(j())).getString("url"))
        val pkg = okEvent("payment_config_result", bridge.paymentConfig(j())).getJSONArray("packages").getJSONObject(0).getString("id")
        val orderNo = okEvent("payment_order_result", bridge.createPaymentOrder(j("packageId" to pkg))).getString("orderNo")
        // The order just created is the first one listed.
        assertEquals(orderNo, okEvent("admin_payment_orders_result", bridge.adminPaymentOrders(j()))
            .getJSONArray("orders").getJSONObject(0).getString("orderNo"))
        assertEquals(orderNo, okEvent("admin_payment_order_detail_result", bridge.adminPaymentOrderDetail(j("orderNo" to orderNo)))
            .getJSONObject("order").getString("orderNo"))
        assertEquals(0, okEvent("admin_payment_anomalies_result", bridge.adminPaymentAnomalies(j())).getJSONArray("anomalies").length())

        ok(bridge.logout())
        signUp("user@ex.test")
        // All three calls are made while the list is built, so their requests overlap; each result
        // is matched by its own requestId and must be FORBIDDEN.
        for ((type, reply) in listOf(
            "admin_users_result" to bridge.adminListUsers(j()),
            "admin_codes_result" to bridge.adminGenerateCodes(j("minutes" to 1, "count" to 1)),
            "admin_payment_anomalies_result" to bridge.adminPaymentAnomalies(j()),
        )) assertEquals(type, "FORBIDDEN", async(type, reply).getJSONObject("error").getString("code"))
    }

    @Test fun cloudExtrasBringTheServersAnswer() {
        signUp("c@ex.test")
        val summary = okEvent("summary_result", bridge.summary(j("lines" to JSONArray(listOf("hello", "world")), "targetLang" to "zh")))
        // The server's summary echoes the target language, the line count and the lines, so the
        // text shows what the bridge sent.
        assertEquals("[zh] 2 lines: hello / world", summary.getString("summary"))
        // a 1x1 PNG, sent as a data URL
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        // The reply text names image/jpeg although the page gave image/jpg, along with the 1x1
        // size of the image sent.
        val img = okEvent("image_translate_result", bridge.translateImage(j("imageBase64" to "data:image/png;base64,$png",
            "mime" to "image/jpg", "sourceLang" to "auto", "targetLang" to "zh", "requestId" to "img-1")))
        assertTrue(img.getString("text"), img.getString("text").startsWith("[zh] image/jpeg 1x1"))
        // serverApi passes a lowercase method and an /api path through, and answers with the HTTP
        // status and the parsed body for the signed-in user.
        val api = okEvent("server_api_result", bridge.serverApi(j("method" to "get", "path" to "/api/me")))
        assertEquals(listOf(200, "c@ex.test"), listOf(api.getInt("status"), api.getJSONObject("body").getString("email")))
    }

    @Test fun textTranslationTestServerAndSpeak() {
        signUp("t@ex.test")
        val tr = okEvent("translate_result", bridge.translateText(j("text" to "good morning", "sourceLang" to "en", "targetLang" to "zh", "save" to true)))
        // The server echoes the text behind the target-language tag and names its engine.
        assertEquals(listOf("[zh] good morning", "standin-tag-mt"), listOf(tr.getString("text"), tr.getString("engine")))
        // the record is saved on the io thread right after the result event
        var rec = JSONArray()
        // Polls up to 50 times, 50 ms apart, for about 2.5 s in all.
        for (i in 0 until 50) { rec = ok(bridge.historyList(j("query" to "good morning"))).getJSONArray("records"); if (rec.length() > 0) break; Thread.sleep(50) }
        assertEquals(1, rec.length())
        assertEquals("text", rec.getJSONObject(0).getString("type"))

        ok(bridge.testServer(j()))
        // The server_test_result event is awaited by type alone and must report ok with a
        // non-negative latency.
        val health = await("server_test_result")
        assertTrue(health.toString(), health.getBoolean("ok") && health.getLong("latencyMs") >= 0)

        // the platform TTS service connects as the host would
        TtsManager.release()
        // release drops any earlier TTS instance, and the test then waits for the one that exists
        // after init.
        SessionController.init(app)
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val end = System.currentTimeMillis() + 5000
        // The instance may appear off the test thread, so the test waits up to 5 s for it.
        while (ShadowTextToSpeech.getLastTextToSpeechInstance() == null && System.currentTimeMillis() < end) Thread.sleep(10)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // onInit is called by hand with SUCCESS, the step the platform service would take; US
        // English was made available above for the en request.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(ok(bridge.speak(j("text" to "hello there", "lang" to "en"))).getBoolean("queued"))
        // Speaking also emits a toast event, and the shadow records the text handed to the engine.
        assertEquals("正在朗读", await("toast").getString("message"))
        assertEquals("hello there", shadowOf(tts).lastSpokenText)
        assertTrue(ok(bridge.speak(j("stop" to true))).getBoolean("stopped"))
    }

    @Test fun appUpdateCheckDownloadAndInstall() {
        signUp("up@ex.test")
        // With no update offered, the check reports hasUpdate false and a download attempt gives
        // ALREADY_LATEST.
        assertFalse(okEvent("update_info", bridge.checkUpdate(j())).getBoolean("hasUpdate"))
        assertEquals("ALREADY_LATEST", async("update_download_result", bridge.downloadAndInstallUpdate(j())).getJSONObject("error").getString("code"))
        // 70,000 bytes of a repeating byte pattern form the offered APK.
        val apk = ByteArray(70_000) { it.toByte() }
        server.updateApk = File.createTempFile("offer", ".apk").apply { writeBytes(apk); deleteOnExit() }
        server.updateVersionCode = 27
        val info = okEvent("update_info", bridge.checkUpdate(j()))
        // sizeBytes must equal the APK's length.
        assertEquals(listOf(true, 27, apk.size.toLong()), listOf(info.getBoolean("hasUpdate"), info.getInt("versionCode"), info.getLong("sizeBytes")))
        // without "install unknown apps" the system page for it opens and nothing is downloaded
        assertEquals("NEED_INSTALL_PERMISSION", async("update_download_result", bridge.downloadAndInstallUpdate(j())).getJSONObject("error").getString("code"))
        // The settings screen is started through the application context.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Once installs are allowed, the same call downloads; requestId u1 comes from the page and
        // returns on the progress events.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        okEvent("update_download_result", bridge.downloadAndInstallUpdate(j("requestId" to "u1")))
        // The last progress event covers the whole file: 100 percent, with bytes equal to total.
        val progress = events.last { it.getString("type") == "update_download_progress" }
        assertEquals(listOf<Any>("u1", 100, apk.size.toLong(), apk.size.toLong()), listOf(progress.getString("requestId"), progress.getInt("percent"), progress.getLong("bytes"), progress.getLong("total")))
        val installer = shadowOf(app).nextStartedActivity
        // The installer is opened with ACTION_VIEW and the APK MIME type.
        assertEquals(listOf("android.intent.action.VIEW", "application/vnd.android.package-archive"), listOf(installer.action, installer.type))
    }

    /**
     * Writes a recording through WavWriter and saves a session with two translated lines, timed
     * 1000–1900 ms and 2000–2500 ms, returning the record id with the audio file.
     */
    private fun seedSession(folder: String): Pair<Long, File> {
        val repo = HistoryRepository(app)
        val wav = repo.newRecordingFile()
        WavWriter(wav).apply { open(); write(ByteArray(96_000), 96_000); close() }
        val lines = listOf(Line("l1", 1, "Hello", "你好", Line.STATUS_TRANSLATED, startMs = 1000, endMs = 1900),
            Line("l2", 2, "Bye", "再见", Line.STATUS_TRANSLATED, startMs = 2000, endMs = 2500))
        return repo.saveSession("Weekly sync", "meeting", 3000, wav.path, "en", "zh", "cloud", lines, folder = folder) to wav
    }

    @Test fun historyBrowseEditExportPlayDelete() {
        val (id, wav) = seedSession("未分类")
        // The lowercase query weekly finds the title Weekly sync.
        assertEquals(id, ok(bridge.historyList(j("query" to "weekly"))).getJSONArray("records").getJSONObject(0).getLong("id"))
        assertEquals(0, ok(bridge.historyList(j("query" to "nothing-like-it"))).getJSONArray("records").length())
        // The title is trimmed before saving, as the Budget read back below shows.
        ok(bridge.historyRename(j("id" to id, "title" to "  Budget  ")))
        ok(bridge.historySetFolder(j("id" to id, "folder" to "Work")))
        ok(bridge.historySetSummary(j("id" to id, "summary" to "plans")))
        // aiJson goes in as a JSON object and reads back in its string form.
        ok(bridge.historySetAi(j("id" to id, "aiJson" to JSONObject().put("k", 1), "aiStatus" to "done")))
        // setStarred names a line by recordId and seq, so only the second line becomes starred.
        ok(bridge.setStarred(j("recordId" to id, "seq" to 2, "starred" to true)))
        val got = ok(bridge.historyGet(j("id" to id)))
        val r = got.getJSONObject("record")
        assertEquals(listOf("Budget", "Work", "plans", "{\"k\":1}", "done", wav.path),
            listOf("title", "folder", "summary", "aiJson", "aiStatus", "audioPath").map { r.getString(it) })
        val lines = got.getJSONArray("lines")
        assertEquals(listOf("Hello", false, "Bye", true), listOf(lines.getJSONObject(0).getString("origin"), lines.getJSONObject(0).getBoolean("starred"),
            lines.getJSONObject(1).getString("origin"), lines.getJSONObject(1).getBoolean("starred")))
        // An id that is not stored gives NOT_FOUND.
        assertEquals("NOT_FOUND", code(bridge.historyRename(j("id" to id + 99, "title" to "x"))))

        val txt = File(ok(bridge.historyExport(j("id" to id, "format" to "txt"))).getString("path")).readText()
        assertTrue(txt, txt.contains("Hello") && txt.contains("你好"))
        // The format is matched in any case; SRT cues use each line's startMs and endMs, so 1900
        // ms becomes 00:00:01,900.
        val srt = File(ok(bridge.historyExport(j("id" to id, "format" to "SRT"))).getString("path")).readText()
        assertTrue(srt, srt.contains("00:00:01,000 --> 00:00:01,900") && srt.contains("00:00:02,000 --> 00:00:02,500"))
        assertEquals("BAD_REQUEST", code(bridge.historyExport(j("id" to id, "format" to "pdf"))))

        // Packs every recording in the folder into one zip, hands it to host.shareFile and reports
        // the count.
        val export = okEvent("history_folder_audio_export_result", bridge.historyExportFolderAudio(j("folder" to "Work", "requestId" to "fa")))
        assertEquals(listOf(1, true), listOf(export.getInt("exported"), export.getBoolean("shared")))
        assertEquals(listOf(File(export.getString("path"))), host.shared)
        // The zip holds one entry whose uncompressed size equals the WAV's length.
        ZipFile(export.getString("path")).use { z -> assertEquals(listOf(wav.length()), z.entries().toList().map { it.size }) }
        // A folder with no recordings gives a failed result event.
        assertFalse(async("history_folder_audio_export_result", bridge.historyExportFolderAudio(j("folder" to "Empty"))).getBoolean("ok"))

        // the platform decoder knows the file as a 3 s clip
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        assertTrue(ok(bridge.historyPlayAudio(j("id" to id))).getBoolean("playing"))
        // The duration comes from the MediaInfo registered above.
        assertEquals(listOf(3000, true), ok(bridge.historyAudioPosition()).let { listOf(it.getInt("durationMs"), it.getBoolean("playing")) })
        ok(bridge.historyStopAudio())
        assertFalse(ok(bridge.historyAudioPosition()).getBoolean("playing"))
        // a segment starts at its start and stops by itself at its end
        ok(bridge.historyPlayAudio(j("id" to id, "startMs" to 1000, "endMs" to 1900)))
        // After idling, the position lies inside the 1000–1900 ms segment.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ok(bridge.historyAudioPosition()).getInt("positionMs") in 1000 until 1900)
        // Advancing the looper clock by one second passes the segment's end 900 ms later, which
        // stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(ok(bridge.historyAudioPosition()).getBoolean("playing"))

        ok(bridge.historyDelete(j("id" to id)))
        // Deleting a record also deletes its audio file.
        assertFalse(wav.exists())
        assertEquals("NOT_FOUND", code(bridge.historyGet(j("id" to id))))
        val (_, wav2) = seedSession("Work")
        // historyClear removes every record and reports one audio file removed, the reseeded one.
        assertEquals(1, ok(bridge.historyClear()).getInt("removedAudio"))
        assertEquals(listOf(0, false), listOf(ok(bridge.historyList(j())).getJSONArray("records").length(), wav2.exists()))
    }

    // ---- the bridge's own rules ----

    @Test fun refusedBeforeSignInAndOnBadJson() {
        // Without a sign-in, each of these twelve calls is refused in its immediate reply; the
        // shared argument carries text, ids and lines, so the refusal comes from the missing
        // sign-in, not from missing fields.
        val calls = listOf<(String) -> String>(bridge::startSession, bridge::translateText, bridge::summary, bridge::translateImage,
            bridge::redeem, bridge::paymentConfig, bridge::createPaymentOrder, bridge::queryPaymentOrder, bridge::checkUpdate,
            bridge::listAuthSessions, bridge::adminPaymentOrders, bridge::downloadAndInstallUpdate)
        for (c in calls) assertEquals("UNAUTHORIZED", code(c(j("text" to "x", "packageId" to "p", "orderId" to "o", "lines" to JSONArray().put("x")))))
        val badJson = listOf<(String) -> String>(bridge::saveSettings, bridge::retranslate, bridge::historyRename, bridge::historySetFolder,
            bridge::historySetAi, bridge::historyExport, bridge::setStarred, bridge::sendVerifyCode, bridge::register, bridge::login,
            bridge::resetPassword, bridge::revokeAuthSession, bridge::changePassword, bridge::openUrl, bridge::serverApi,
            bridge::historyExportFolderAudio, bridge::adminGenerateCodes, bridge::adminListUsers, bridge::adminSetPurchaseUrl)
        // Text that is not JSON gives BAD_REQUEST from every call listed here.
        for (c in badJson) assertEquals("BAD_REQUEST", code(c("{not json")))
        // A five-digit verification code is refused in the immediate reply.
        assertEquals("BAD_REQUEST", code(bridge.register(j("email" to "a@b.c", "password" to "password1", "code" to "12345"))))
        assertEquals("DEBUG_ONLY", code(bridge.debugFeedWav(j())))
        shadowOf(Looper.getMainLooper()).idle()
        // None of the refusals above emitted an event, so the page learns of each one only from
        // the reply.
        assertTrue(events.toString(), events.isEmpty())
    }

    @Test fun languageImageUrlFolderAndPipRules() {
        signUp("r@ex.test")
        // Translating a language into itself is refused.
        assertEquals("BAD_REQUEST", code(bridge.startSession(j("sourceLang" to "en", "targetLang" to "en"))))
        assertEquals("DEBUG_ONLY", code(bridge.startSession(j("audioSource" to "debug", "sourceLang" to "en", "targetLang" to "zh"))))
        fun img(data: String, mime: String?, src: String = "en", tgt: String = "zh") =
            code(bridge.translateImage(j("imageBase64" to data, "mime" to mime, "sourceLang" to src, "targetLang" to tgt)))
        // Each case changes one field of an otherwise valid request: a mixed-case target, a GIF
        // type, a blank mime, an empty data-URL payload, an oversized string and an unknown source
        // language.
        assertEquals("VALIDATION_ERROR", img("AAAA", "image/png", "en", "EN-us"))
        assertEquals("VALIDATION_ERROR", img("AAAA", "image/gif"))
        assertEquals("BAD_REQUEST", img("AAAA", ""))
        assertEquals("BAD_REQUEST", img("data:image/png;base64,", "image/png"))
        // The string has 12 × 1024 × 1024 + 1 characters.
        assertEquals("IMAGE_TOO_LARGE", img("A".repeat(12_582_913), "image/png"))
        assertEquals("VALIDATION_ERROR", img("AAAA", "image/png", "xx"))

        // Script, file, intent and empty URLs never reach host.openUrl; the assert accepts either
        // refusal code.
        for (u in listOf("javascript:alert(1)", "file:///etc/hosts", "intent://x", "")) assertTrue(u, code(bridge.openUrl(j("url" to u))) in setOf("BAD_URL", "BAD_REQUEST"))
        // Surrounding spaces are trimmed but the text is otherwise kept, uppercase scheme
        // included.
        assertTrue(ok(bridge.openUrl(j("url" to " HTTPS://127.0.0.1/help "))).getBoolean("opened"))
        assertEquals(listOf("HTTPS://127.0.0.1/help"), host.opened)
        assertEquals("VALIDATION_ERROR", code(bridge.adminSetPurchaseUrl(j("url" to "ftp://x"))))
        // Paths with .., a leading //, a place outside /api or a backslash are refused.
        for (p in listOf("/api/../x", "//api/me", "/other", "/api/a\\b")) assertEquals(p, "BAD_REQUEST", code(bridge.serverApi(j("path" to p))))

        val (id, _) = seedSession("未分类")
        // Folder names are trimmed and limited to 40 characters: 41 characters or blank is
        // refused, while 40 with spaces around them is kept as the 40.
        assertEquals("BAD_REQUEST", code(bridge.historySetFolder(j("id" to id, "folder" to "x".repeat(41)))))
        assertEquals("BAD_REQUEST", code(bridge.historySetFolder(j("id" to id, "folder" to "   "))))
        assertEquals("y".repeat(40), ok(bridge.historySetFolder(j("id" to id, "folder" to " " + "y".repeat(40) + " "))).getString("folder"))

        // The host's enterPip string decides the reply: PIP_ALREADY gives ok with already, any
        // other code becomes the error, and an empty string gives ok with pending.
        host.pip = "PIP_ALREADY"; assertTrue(ok(bridge.enterPip()).getBoolean("already"))
        host.pip = "PIP_NOT_RECORDING"; assertEquals("PIP_NOT_RECORDING", code(bridge.enterPip()))
        host.pip = ""; assertTrue(ok(bridge.enterPip()).getBoolean("pending"))
    }
}
