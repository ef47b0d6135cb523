/*
 * Checks that TimeFmt.srt formats millisecond durations as SRT cue times whatever the default time
 * zone, and that HistoryRepository's SRT export uses these times.
 */
package com.altetix.translator.util

import org.robolectric.RuntimeEnvironment
import com.altetix.translator.data.HistoryRepository
import com.altetix.translator.data.Line
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TimeFmtTest {
    @Test fun srtCueTimesAreDurationsWhateverTheTimeZone() {
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            // 3,723,045 ms is 1 h, 2 min, 3 s and 45 ms; 360,000,000 ms gives 100 hours, with no
            // wrap at 24.
            assertEquals("01:02:03,045", TimeFmt.srt(3_723_045))
            assertEquals("100:00:00,000", TimeFmt.srt(360_000_000))
            assertEquals("00:00:00,000", TimeFmt.srt(-5))
            val repo = HistoryRepository(RuntimeEnvironment.getApplication(), "u")
            val id = repo.saveSession("t", "meeting", 4000, null, "ru", "zh", "cloud", listOf(
                Line(id = "a", seq = 1, origin = "Да", translated = "是", startMs = 0, endMs = 0),
                Line(id = "b", seq = 2, origin = "Нет", startMs = 61_250, endMs = 62_000),
            ))
            val srt = File(repo.exportSrt(id)!!).readText()
            // The first line's zero-length span is expected to end at 1.5 s, and a line without a
            // translation gets only its origin.
            assertTrue(srt, srt.startsWith("1\n00:00:00,000 --> 00:00:01,500\nДа\n是\n\n2\n00:01:01,250 --> 00:01:02,000\nНет\n"))
        } finally {
            TimeZone.setDefault(saved)
        }
    }
}
