/*
 * Each test feeds fixed inputs to one helper and compares exact outputs, with no Robolectric
 * runner; ServerTest.run only receives an address it must refuse.
 */
package com.altetix.translator.engine

import com.altetix.translator.engine.cloud.CloudStopLogic
import com.altetix.translator.engine.cloud.ServerMessage
import com.altetix.translator.engine.cloud.ServerMessageParser
import com.altetix.translator.engine.cloud.ServerTest
import com.altetix.translator.engine.cloud.ServerUrls
import com.altetix.translator.engine.util.Pcm16
import com.altetix.translator.engine.util.Pcm16Resampler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules under the cloud engine: frame parsing, URLs, the stop wait, the health reading, resampling. */
class CloudRulesTest {
    @Test fun downsamplingInShortBlocksGivesWhatOneBlockGives() {
        // 60 samples at 48 kHz become 20 at 16 kHz, which is 40 bytes; process takes a byte count
        // (60 × 2 = 120). The second resampler is fed two samples (4 bytes) per call over 30
        // calls, and it must carry state between calls to give identical bytes.
        val ramp = ShortArray(60) { (it * 100).toShort() }
        val whole = Pcm16Resampler(48000, 16000).process(Pcm16.toBytes(ramp), 120)
        val r = Pcm16Resampler(48000, 16000)
        val pieces = (0 until 60 step 2).map { r.process(Pcm16.toBytes(ramp.copyOfRange(it, it + 2)), 4) }.reduce(ByteArray::plus)
        assertEquals(40, whole.size)
        assertArrayEquals(whole, pieces)
    }

    @Test fun parserReadsEveryFieldTheEngineUses() {
        val p = ServerMessageParser::parse
        assertEquals(
            ServerMessage.Partial("L1", "hi", 3, "A", translated = "你好", translationEngine = "mt", language = "en", translatedLang = "zh"),
            p("""{"type":"partial","lineId":"L1","text":"hi","speaker":3,"speakerLabel":"A","translated":"你好","translationEngine":"mt","language":"en","translatedLang":"zh"}"""),
        )
        // The type matches regardless of case, and a speaker of 16 comes back as null with an
        // empty label.
        assertEquals(
            ServerMessage.Final("L2", "ok", 100, 900, null, "", "好", "mt", "en", "zh"),
            p("""{"type":"FINAL","lineId":"L2","text":"ok","startMs":100,"endMs":900,"speaker":16,"translated":"好","translationEngine":"mt","language":"en","translatedLang":"zh"}"""),
        )
        assertEquals(ServerMessage.Translation("L2", "好", "mt"), p("""{"type":"translation","lineId":"L2","text":"好","translationEngine":"mt"}"""))
        assertEquals(ServerMessage.Billing(12, 1.5), p("""{"type":"billing","minutesLeft":12,"elapsedSec":1.5}"""))
        // An error frame with neither code nor message gets the default code shown and an empty
        // message.
        assertEquals(ServerMessage.Error("CLOUD_ASR_UNAVAILABLE", ""), p("""{"type":"error"}"""))
        // sampleRate is read at the top level and channels under audio; the missing format becomes
        // pcm16.
        assertEquals(
            ServerMessage.Ready("s", "p", 8000, "pcm16", 2, "auto", true, "mt", "two_way", "ja", "zh"),
            p("""{"type":"ready","sessionId":"s","provider":"p","sampleRate":8000,"audio":{"channels":2},"language":"auto",""" +
                """"translation":{"enabled":true,"engine":"mt","mode":"two_way","sourceLang":"ja","targetLang":"zh"}}"""),
        )
        assertFalse((p("""{"type":"ready"}""") as ServerMessage.Ready).translationEnabled)
        assertEquals(ServerMessage.Finished, p("""{"type":"done"}"""))
        assertEquals(ServerMessage.Pong, p("""{"type":"pong"}"""))
        // Null, empty, malformed and non-object input, and unknown types, all parse to Unknown.
        for (bad in listOf(null, "", "{", "[1]", """{"type":"nope"}""")) assertEquals(ServerMessage.Unknown, p(bad))
        // A blank lineId falls back to the id from the supplier.
        assertEquals("cloud-7", ServerMessageParser.resolveLineId(" ") { "cloud-7" })
    }

    @Test fun serverUrlsNormalizeAndBuildTheStreamAddress() {
        // The input is trimmed, given https when it has no scheme, and stripped of its trailing
        // slash.
        assertEquals("https://h.test/api", ServerUrls.normalizeHttpBase(" h.test/api/ "))
        // ws maps to http and wss to https, with query, fragment and trailing slash dropped; a
        // scheme-relative address gets https.
        assertEquals("http://127.0.0.1:8080", ServerUrls.normalizeHttpBase("ws://127.0.0.1:8080/?x=1#f"))
        assertEquals("https://h.test:443", ServerUrls.normalizeHttpBase("wss://h.test:443"))
        assertEquals("https://h.test", ServerUrls.normalizeHttpBase("//h.test"))
        // Blank input, other schemes and a scheme without a host all give null.
        for (bad in listOf(null, " ", "ftp://h.test", "javascript://x", "mailto:x", "http://")) assertNull(bad, ServerUrls.normalizeHttpBase(bad))
        assertEquals("wss://h.test/p", ServerUrls.normalizeWsBase("https://h.test/p/"))
        assertEquals(
            "ws://127.0.0.1:9/api/asr/stream?sourceLang=&format=pcm16&sampleRate=48000&channels=1&deviceId=a%20b%2Fc&targetLang=中",
            ServerUrls.asrStreamUrl("http://127.0.0.1:9", "", 48000, deviceId = "a b/c", billingSessionId = " ", targetLang = "中"),
        )
        assertEquals("http://127.0.0.1:9/api/health", ServerUrls.httpUrl("127.0.0.1:9".let { "http://$it/" }, "api/health"))
    }

    @Test fun stopWaitsOnlyWhileOpenUnfinishedFinalLessAndInTime() {
        // Waiting requires all four conditions: socket open, no finished message, no final since
        // stop, and time left; even 1 ms left still waits. Each later case flips one condition.
        assertTrue(CloudStopLogic.shouldWait(wsOpen = true, serverFinished = false, gotFinalSinceStop = false, remainingMs = 1))
        assertFalse(CloudStopLogic.shouldWait(false, false, false, 3500))
        assertFalse(CloudStopLogic.shouldWait(true, true, false, 3500))
        assertFalse(CloudStopLogic.shouldWait(true, false, true, 3500))
        assertFalse(CloudStopLogic.shouldWait(true, false, false, 0))
    }

    @Test fun healthReadingNeedsOkStatusAndReportsProviders() {
        val good = ServerTest.parseHealth("""{"ok":true,"status":"ok","version":"1.2","asr":{"provider":"a"},"mt":{"model":"m","ready":false}}""", 12)
        // ok requires both ok true and status ok, the latency argument 12 appears in the message,
        // and the MT entry's ready false changes its label.
        assertEquals(ServerTestResult(true, 12, "连接成功，延迟 12 ms · 版本 1.2 · ASR：a（就绪） · 翻译：m（不可用）", "1.2", "a", "m（不可用）", good.raw), good)
        assertFalse(ServerTest.parseHealth("""{"ok":true,"status":"degraded"}""", 5).ok)
        // Unparseable text is still kept in raw.
        assertEquals("x", ServerTest.parseHealth("x", 5).raw)
        assertFalse(ServerTest.run("ftp://h", "").ok)
    }
}
