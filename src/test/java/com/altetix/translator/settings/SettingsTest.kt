/*
 * Tests Settings and SettingsRepository under Robolectric. It covers merging page JSON into
 * settings, saving through the one repository per application context, and persistence across
 * repositories. It also checks whether the token comes from a signed-in user or from the fanyi
 * system properties, and how tokens are masked. freshRepo builds a second repository over the same
 * preferences to show what was persisted.
 */
package com.altetix.translator.settings

import android.content.Context
import android.content.ContextWrapper
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /** A context whose application context is itself, so get() builds a second repository over the same prefs. */
    private fun freshRepo() = SettingsRepository.get(object : ContextWrapper(app) {
        override fun getApplicationContext(): Context = this
    })

    /**
     * tokenIsUsersWhenSignedInElseConfigured sets both properties, so they are cleared after each
     * test.
     */
    @After fun clear() {
        System.clearProperty("fanyi.serverBaseUrl"); System.clearProperty("fanyi.token")
    }

    @Test fun mergeKeepsBlankStringsClampsFontAndNormalizesEnums() {
        // A blank token leaves t1 in place, font size 60 is clamped to 40, an unknown captureMode
        // becomes normal, the translation mode is trimmed, and the mode local is taken as cloud.
        val s = Settings(token = "t1").merge(
            JSONObject("""{"token":" ","subtitleFontSize":60,"captureMode":"loud","translationMode":" TWO_WAY ","mode":"local"}""")
        )
        assertEquals("t1", s.token)
        assertEquals(40, s.subtitleFontSize)
        assertEquals("normal", s.captureMode)
        assertEquals(Settings.MODE_TWO_WAY, s.translationMode)
        assertEquals(Settings.MODE_CLOUD, s.mode)
        // toJson and fromJson are expected to round-trip the merged settings.
        assertEquals(s, Settings.fromJson(JSONObject(s.toJson())))
    }

    @Test fun saveMergesPersistsAcrossRepositoriesAndTellsListeners() {
        val repo = SettingsRepository.get(app)
        assertSame(repo, SettingsRepository.get(app))
        val heard = mutableListOf<Settings>()
        repo.registerListener { heard += it }
        // Font size 8 is expected to rise to 10, the lower end of the 10 to 40 range.
        repo.save(JSONObject("""{"sourceLang":"en","subtitleFontSize":8}"""))
        val saved = repo.save(JSONObject("""{"autoSpeak":true,"serverBaseUrl":"http://evil","token":"page"}"""))
        // The listener hears each save with the fully merged settings, so sourceLang stays en
        // after the second save.
        assertEquals(listOf("en", "en"), heard.map { it.sourceLang })
        assertEquals(saved, heard.last())
        // the second save kept the first one's keys; the page's address and token are not taken
        assertEquals(Triple("en", 10, true), Triple(saved.sourceLang, saved.subtitleFontSize, saved.autoSpeak))
        // No fanyi properties are set in this test, so the address and token stay blank.
        assertEquals("" to "", saved.serverBaseUrl to saved.token)
        // currentJson is a fresh object each time
        repo.currentJson().put("sourceLang", "xx")
        assertEquals("en", repo.currentJson().getString("sourceLang"))

        val again = freshRepo()
        assertNotSame(repo, again)
        assertEquals(saved, again.current())
    }

    @Test fun tokenIsUsersWhenSignedInElseConfigured() {
        System.setProperty("fanyi.serverBaseUrl", "http://127.0.0.1:9")
        System.setProperty("fanyi.token", "service-token")
        val repo = SettingsRepository.get(app)
        // With no user signed in, both values come from the properties.
        assertEquals("http://127.0.0.1:9" to "service-token", repo.current().serverBaseUrl to repo.current().token)
        TokenStore.putUserToken(app, "user-token")
        repo.reload()
        assertEquals("user-token", repo.current().token)
        // The user token is kept by TokenStore, so a new repository sees it too.
        assertEquals("user-token", freshRepo().current().token)
        TokenStore.removeUserToken(app)
        repo.reload()
        assertEquals("service-token", repo.current().token)
    }

    @Test fun maskHidesTokenAndIsRecognised() {
        val json = JSONObject().put("token", "secret-123")
        SettingsRepository.maskToken(json)
        val masked = json.getString("token")
        // The masked value keeps no part of the secret, and hasToken records that a token was set;
        // a blank token stays blank with hasToken false.
        assertFalse(masked.contains("secret") || masked.contains("123"))
        assertTrue(json.getBoolean("hasToken"))
        assertTrue(SettingsRepository.isMaskedToken(masked))
        assertFalse(SettingsRepository.isMaskedToken("secret-123") || SettingsRepository.isMaskedToken(""))
        val blank = SettingsRepository.maskToken(JSONObject().put("token", ""))
        assertEquals("", blank.getString("token"))
        assertFalse(blank.getBoolean("hasToken"))
    }
}
