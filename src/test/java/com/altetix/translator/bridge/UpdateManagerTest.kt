/*
 * Checks that UpdateManager refuses a download whose metadata disagrees with the served file.
 * Before each test a StandInServer is started and its URL and token are passed in through system
 * properties. It then serves a seeded 150 000-byte APK offered as version 27, and teardown clears
 * those properties. The test reads the offer once and downloads altered copies of it.
 */
package com.altetix.translator.bridge

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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

    @Test fun downloadRefusesWrongSizeOrChecksum() {
        val m = UpdateManager(app)
        val info = m.check().info!!
        val target = File(app.cacheDir, "updates/update.apk")
        // Copies info through its JSON text, so each alteration lands on a fresh object and info
        // stays as served.
        fun tampered(key: String, value: Any) = JSONObject(info.toString()).put(key, value)
        val codes = listOf(
            tampered("sha256", "0".repeat(64)),
            tampered("sizeBytes", apk.size - 1),
            tampered("sizeBytes", apk.size + 1),
            tampered("sha256", ""),
        ).map { m.download(it) { _, _, _ -> }.also { r -> assertFalse(r.ok || r.file != null) }.code }
        // Codes follow list order: a wrong checksum, sizes one byte short and one byte long, then
        // the blank checksum.
        assertEquals(listOf("SHA256_MISMATCH", "SIZE_MISMATCH", "SIZE_MISMATCH", "BAD_UPDATE_INFO"), codes)
        assertFalse(target.exists() || File(target.path + ".part").exists())
    }
}
