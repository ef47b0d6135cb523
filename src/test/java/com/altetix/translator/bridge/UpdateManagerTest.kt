package com.altetix.translator.bridge

import android.content.Intent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    private val apk = Random(7).nextBytes(150_000)

    @Before fun up() {
        System.setProperty("fanyi.serverBaseUrl", server.start())
        System.setProperty("fanyi.token", server.serviceToken)
        server.updateApk = File.createTempFile("offer", ".apk").apply { writeBytes(apk); deleteOnExit() }
        server.updateVersionCode = 27
    }

    @After fun down() {
        server.shutdown()
        System.clearProperty("fanyi.serverBaseUrl"); System.clearProperty("fanyi.token")
    }

    @Test fun checkDownloadVerifyAndInstall() {
        val m = UpdateManager(app)
        val info = m.check().info!!
        assertEquals(listOf<Any>(27, "/api/update/package", apk.size.toLong()),
            listOf(info.getInt("versionCode"), info.getString("apkUrl"), info.getLong("sizeBytes")))
        // the gate asks for required offers only; this one is not
        assertEquals(0, m.check(true).info!!.getInt("versionCode"))

        val ticks = mutableListOf<Triple<Int, Long, Long>>()
        val d = m.download(info) { p, b, t -> ticks += Triple(p, b, t) }
        assertTrue(d.message, d.ok)
        assertArrayEquals(apk, d.file!!.readBytes())
        assertEquals(Triple(100, apk.size.toLong(), apk.size.toLong()), ticks.last())
        assertEquals(ticks.map { it.first }.sorted(), ticks.map { it.first })

        m.install(d.file!!)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", started.action to started.type)
        assertEquals("content", started.data!!.scheme)
    }

    @Test fun downloadRefusesWrongSizeOrChecksum() {
        val m = UpdateManager(app)
        val info = m.check().info!!
        val target = File(app.cacheDir, "updates/update.apk")
        fun tampered(key: String, value: Any) = JSONObject(info.toString()).put(key, value)
        val codes = listOf(
            tampered("sha256", "0".repeat(64)),
            tampered("sizeBytes", apk.size - 1),
            tampered("sizeBytes", apk.size + 1),
            tampered("sha256", ""),
        ).map { m.download(it) { _, _, _ -> }.also { r -> assertFalse(r.ok || r.file != null) }.code }
        assertEquals(listOf("SHA256_MISMATCH", "SIZE_MISMATCH", "SIZE_MISMATCH", "BAD_UPDATE_INFO"), codes)
        assertFalse(target.exists() || File(target.path + ".part").exists())
    }
}
