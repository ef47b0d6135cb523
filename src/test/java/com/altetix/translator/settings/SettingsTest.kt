package com.altetix.translator.settings

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test fun mergeKeepsBlankStringsClampsFontAndNormalizesEnums() {
        val s = Settings(token = "t1").merge(
            JSONObject("""{"token":" ","subtitleFontSize":60,"captureMode":"loud","translationMode":" TWO_WAY ","mode":"local"}""")
        )
        assertEquals("t1", s.token)
        assertEquals(40, s.subtitleFontSize)
        assertEquals("normal", s.captureMode)
        assertEquals(Settings.MODE_TWO_WAY, s.translationMode)
        assertEquals(Settings.MODE_CLOUD, s.mode)
        assertEquals(s, Settings.fromJson(JSONObject(s.toJson())))
    }
}
