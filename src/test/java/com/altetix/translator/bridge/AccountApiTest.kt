/*
 * Tests AccountApi against a local server. A stale stored user token is refused with 401 and
 * cleared by the startup check. Unusual response bodies and statuses are mapped to error codes.
 * Each test reaches a server through the fanyi.serverBaseUrl and fanyi.token system properties,
 * which down clears.
 */
package com.altetix.translator.bridge

import com.altetix.translator.settings.SettingsRepository
import com.altetix.translator.settings.TokenStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer()

    @Before fun up() {
        System.setProperty("fanyi.serverBaseUrl", server.start())
        System.setProperty("fanyi.token", server.serviceToken)
    }

    @After fun down() {
        server.shutdown()
        System.clearProperty("fanyi.serverBaseUrl"); System.clearProperty("fanyi.token")
    }

    @Test fun staleTokenIsRefusedAndStartupSignsOut() {
        val api = AccountApi(app)
        // a stale user token gets the server's 401
        TokenStore.putUserToken(app, "u_stale")
        val stale = api.listAuthSessions()
        // The server's 401 arrives as code UNAUTHORIZED, with the HTTP status kept beside it.
        assertEquals("UNAUTHORIZED" to 401, stale.code to stale.httpStatus)
        // on startup only UNAUTHORIZED ends the stored session
        api.validateOnStartup()
        assertFalse(api.hasUserToken())
        // After sign-out, the settings token is the configured service token again.
        assertEquals(server.serviceToken, SettingsRepository.get(app).current().token)
    }

    @Test fun bodiesTheServerShouldNotSendAreMapped() {
        val mock = MockWebServer()
        mock.enqueue(MockResponse().setBody("""{"ok":false,"error":{"code":"QUOTA","message":"none left"}}"""))
        mock.enqueue(MockResponse().setBody("""{"ok":false}"""))
        mock.enqueue(MockResponse().setBody("<html>gateway</html>"))
        mock.enqueue(MockResponse().setResponseCode(401).setBody("denied"))
        mock.enqueue(MockResponse().setResponseCode(502))
        mock.enqueue(MockResponse().setResponseCode(429).setBody("""{"error":{"code":"SLOW_DOWN"}}"""))
        mock.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        try {
            System.setProperty("fanyi.serverBaseUrl", "http://127.0.0.1:${mock.port}")
            // Reloaded so the new base URL takes effect before AccountApi is built.
            SettingsRepository.get(app).reload()
            val api = AccountApi(app)
            val got = (1..6).map { api.me() }.map { Triple(it.ok, it.code, it.message) }
            assertEquals(Triple(false, "QUOTA", "none left"), got[0])
            // A failure body without an error object gives UNKNOWN, HTML gives BAD_RESPONSE, 401
            // gives UNAUTHORIZED and 502 gives SERVER_ERROR; a 429 that carries an error code
            // keeps that code.
            assertEquals(listOf("UNKNOWN", "BAD_RESPONSE", "UNAUTHORIZED", "SERVER_ERROR", "SLOW_DOWN"), got.drop(1).map { it.second })
            // takeRequest returns the first request, which sent the service token as a bearer.
            assertEquals("Bearer " + server.serviceToken, mock.takeRequest().getHeader("Authorization"))
        } finally {
            mock.shutdown()
        }
    }
}
