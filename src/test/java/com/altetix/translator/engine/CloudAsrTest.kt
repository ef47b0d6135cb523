/*
 * Drives CloudAsr, built by EngineModule.createCloudAsr, against real WebSocket servers on
 * 127.0.0.1. StandInServer instances run whole sessions, while MockWebServer with scripted
 * listeners sends exact frames. Rec turns each listener callback into a pipe-joined string that is
 * queued for await and kept in a full list. The tests cover a full auto-language session that ends
 * on the server's finished message, engine-numbered lines for id-less finals, and error handling:
 * fatal refusals, a mapped error frame, and a dropped socket that reconnects and replays audio.
 * Every server and engine is registered so tearDown can stop it.
 */
package com.altetix.translator.engine

import com.altetix.translator.engine.cloud.CloudAsr
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** CloudAsr over a real WebSocket on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class CloudAsrTest {
    private val servers = mutableListOf<MockWebServer>()
    private val standIns = mutableListOf<StandInServer>()
    private val engines = mutableListOf<CloudAsr>()

    @After fun tearDown() {
        // Servers first: a dropped socket ends a stop that would wait on Robolectric's frozen SystemClock.
        servers.forEach { runCatching { it.shutdown() } }
        standIns.forEach { runCatching { it.shutdown() } }
        engines.forEach { runCatching { it.close() } }
    }

    class Rec : StreamingAsrListener {
        /**
         * events is drained by await, while all keeps every event, including those await skipped,
         * for assertions and failure messages.
         */
        val events = LinkedBlockingQueue<String>()
        val all = CopyOnWriteArrayList<String>()
        val errors = CopyOnWriteArrayList<EngineError>()
        private fun add(e: String) { events.add(e); all.add(e) }
        override fun onPartial(lineId: String, text: String, speaker: Int?, speakerLabel: String) = add("partial|$lineId|$text")
        override fun onFinal(lineId: String, text: String, startMs: Long, endMs: Long, lang: String, speaker: Int?, speakerLabel: String) =
            add("final|$lineId|$text|$startMs-$endMs|$lang|$speaker")
        override fun onStatus(status: String, message: String?) = add("status|$status")
        override fun onError(error: EngineError) { errors.add(error); add("error|${error.code}|${error.fatal}") }
        override fun onTranslation(translation: AsrTranslation) =
            add("tr|${translation.lineId}|${translation.text}|${translation.engine}|${translation.final}")
        override fun onTranslationMeta(meta: AsrTranslationMeta) = add("meta|${meta.enabled}|${meta.engine}|${meta.targetLang}")
        override fun onBilling(minutesLeft: Int) = add("billing|$minutesLeft")
        /**
         * Takes events until one starts with prefix and drops the others from the queue. The
         * deadline is fixed on entry, so the whole search is bounded by ms, and a miss throws with
         * the full history.
         */
        fun await(prefix: String, ms: Long = 5000): String {
            val end = System.currentTimeMillis() + ms
            while (true) {
                val e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                    ?: throw AssertionError("no '$prefix' in $all")
                if (e.startsWith(prefix)) return e
            }
        }
    }

    /**
     * Each listener answers one upgrade request in order, so a second connection gets the second
     * listener; port 0 picks a free port.
     */
    private fun server(vararg sockets: WebSocketListener): MockWebServer = MockWebServer().also { s ->
        sockets.forEach { s.enqueue(MockResponse().withWebSocketUpgrade(it)) }
        s.start(java.net.InetAddress.getByName("127.0.0.1"), 0); servers += s
    }

    private fun base(s: MockWebServer) = "http://127.0.0.1:${s.port}"

    /**
     * The target language zh, the mode, and the device and billing ids are fixed; the cast lets
     * tearDown close the engine.
     */
    private fun asr(base: String, lang: String, token: String = "tok") =
        EngineModule.createCloudAsr(base, token, lang, "zh", "one_way", "dev-1", "bill-1").also { engines += it as CloudAsr }

    /**
     * Builds samples 16-bit little-endian values alternating +level and -level; level 3000
     * (0x0BB8) is written as bytes 0xB8 then 0x0B. pcm(640) is 1280 bytes, the length passed to
     * write.
     */
    private fun pcm(samples: Int, level: Int = 3000) = ByteArray(samples * 2).also { b ->
        for (i in 0 until samples) { val v = if (i % 2 == 0) level else -level; b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte() }
    }

    /**
     * Ready frame for the scripted sockets, with translation enabled into zh.
     */
    private val READY = """{"type":"ready","sessionId":"s","provider":"mock","language":"auto","audio":{"sampleRate":16000,"channels":1},""" +
        """"translation":{"enabled":true,"engine":"mock-mt","mode":"one_way","sourceLang":"auto","targetLang":"zh"}}"""

    /**
     * freeMinutes sets the balance this server grants; the test with 0 expects
     * INSUFFICIENT_BALANCE.
     */
    private fun standIn(freeMinutes: Int = 30) = StandInServer(freeMinutes = freeMinutes).also { standIns += it }

    @Test fun autoSessionStreamsLinesToTheStandInAndStopEndsOnFinished() {
        val server = standIn()
        val rec = Rec()
        val engine = asr(server.start(), "auto", server.serviceToken)
        // Audio captured while connecting (1 s, voiced) is held and sent once after ready: the line says 1.0 s, not 2.0 s.
        repeat(25) { engine.write(pcm(640), 1280) }
        engine.start(rec)
        // await discards events that do not match, so the meta must arrive before the ready
        // status.
        assertEquals("meta|true|standin-tag-mt|zh", rec.await("meta"))
        rec.await("status|ready")
        val partial = rec.await("partial").split("|")
        assertTrue(partial[2], partial[2].startsWith("speech 1 ("))
        // flush closes the current line, so its final and then its translation follow.
        engine.flush()
        val fin = rec.await("final").split("|")
        assertEquals(listOf(partial[1], "speech 1 (1.0 s, -20 dB)", "0-1000", "auto", "null"), fin.drop(1))
        assertEquals("tr|${fin[1]}|[zh] speech 1 (1.0 s, -20 dB)|standin-tag-mt|true", rec.await("tr"))
        assertTrue(rec.all.toString(), rec.all.contains("billing|30"))
        // Silent audio (level 0) is written before stop.
        repeat(5) { engine.write(pcm(640, level = 0), 1280) }
        val t0 = System.currentTimeMillis()
        engine.stop()
        assertTrue("stop returns on finished, not the 3.5 s cap", System.currentTimeMillis() - t0 < 3000)
        assertTrue(rec.errors.toString(), rec.errors.isEmpty())
    }

    @Test fun finalsWithoutLineIdsCloseTheirOwnLine() {
        val sockets = LinkedBlockingQueue<WebSocket>()
        val s = server(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send(READY); sockets.add(webSocket) }
        })
        val rec = Rec()
        val engine = asr(base(s), "en").also { it.start(rec) }
        rec.await("status|ready")
        // The server-side socket, captured on open, lets the test send frames by hand.
        val ws = sockets.poll(5, TimeUnit.SECONDS)!!
        fun final(text: String) = ws.send("""{"type":"final","text":"$text","startMs":0,"endMs":1}""")
        engine.write(pcm(640), 1280)
        ws.send("""{"type":"partial","text":"one"}""")
        // With no lineId from the server, the engine numbers its lines cloud-1, cloud-2 and so on.
        assertEquals("partial|cloud-1|one", rec.await("partial"))
        final("one")
        assertEquals("final|cloud-1|one|0-1|en|null", rec.await("final"))
        // No flush between sentences: the next final is the next line's, not a repeat.
        engine.write(pcm(640), 1280); final("two")
        assertEquals("final|cloud-2|two|0-1|en|null", rec.await("final"))
        // A flush ends the line; its final comes after audio of the next line.
        engine.write(pcm(640), 1280); engine.flush(); engine.write(pcm(640), 1280); final("three")
        assertEquals("final|cloud-3|three|0-1|en|null", rec.await("final"))
        // A final that echoes the flushed line's id closes it; a later id-less final is the next line's.
        engine.flush(); ws.send("""{"type":"final","lineId":"cloud-4","text":"four","startMs":0,"endMs":1}""")
        assertEquals("final|cloud-4|four|0-1|en|null", rec.await("final"))
        engine.write(pcm(640), 1280); final("five")
        assertEquals("final|cloud-5|five|0-1|en|null", rec.await("final"))
    }

    @Test fun closeCodesEndWithoutReconnectAndDropsReconnectWithReplay() {
        val s4401 = standIn()
        val s4003 = standIn(freeMinutes = 0)
        val replayed = CopyOnWriteArrayList<String>()
        // First connection: after ready it sends an error frame with an empty message, and the
        // first binary audio frame makes it close with 1011.
        val dropSocket = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(READY); webSocket.send("""{"type":"error","code":"ASR_UNAVAILABLE","message":""}""")
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { webSocket.close(1011, "restart") }
        }
        // Second connection: records text frames and a running byte total, so 'bytes:3840' appears
        // once 3840 audio bytes have arrived in all.
        val again = object : WebSocketListener() {
            var n = 0
            override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send(READY) }
            override fun onMessage(webSocket: WebSocket, text: String) { replayed += text }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { n += bytes.size; replayed += "bytes:$n" }
        }
        val sDrop = server(dropSocket, again)

        val b4401 = s4401.start()
        val b4003 = s4003.start()
        // One session uses a token the server does not accept; the other uses a valid token with
        // zero free minutes.
        val r4401 = Rec().also { asr(b4401, "en", "not-a-token").start(it) }
        val r4003 = Rec().also { asr(b4003, "en", s4003.serviceToken).start(it) }
        val rDrop = Rec()
        val drop = asr(base(sDrop), "en").also { it.start(rDrop) }
        rDrop.await("status|ready")
        // The server's error frame is mapped and kept non-fatal; the drop is a NETWORK_ERROR the engine retries.
        assertEquals("error|CLOUD_ASR_UNAVAILABLE|false", rDrop.await("error"))
        // 1920 samples = 3840 bytes; this first binary frame makes dropSocket close the
        // connection.
        drop.write(pcm(1920), 3840)

        assertEquals("error|UNAUTHORIZED|true", r4401.await("error"))
        assertEquals("error|INSUFFICIENT_BALANCE|true", r4003.await("error"))
        // The balance error carries the message text exactly as shown.
        assertEquals("分钟数已用完，请充值", r4003.errors[0].message)
        assertEquals("error|NETWORK_ERROR|false", rDrop.await("error"))
        rDrop.await("status|ready")
        assertTrue(rDrop.all.contains("status|reconnecting"))
        // After the new ready the unfinished line is replayed from its start: flush, then all 3840 bytes.
        val end = System.currentTimeMillis() + 3000
        while (replayed.none { it == "bytes:3840" } && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("""{"type":"flush"}""", replayed.first())
        assertTrue(replayed.toString(), replayed.contains("bytes:3840"))
        // Two upgrade requests: the first connection and a single reconnect.
        assertEquals(2, sDrop.requestCount)

        Thread.sleep(1500) // past the first backoff step (≤ 1.2 s): no reconnect, one error each
        assertEquals("bytes:3840", replayed.last()) // nothing sent twice (replay + pending)
        for (r in listOf(r4401, r4003)) {
            assertEquals(1, r.errors.size)
            // Fatal errors stop reconnection, leaving one error and one connecting status each.
            assertEquals(1, r.all.count { it == "status|connecting" })
        }

        // Refused before connecting: bad language and missing token end the session (fatal).
        val bad = Rec().also { asr(b4401, "xx").start(it) }
        assertEquals("error|LANG_UNSUPPORTED|true", bad.await("error"))
        val noTok = Rec().also { asr(b4401, "en", token = "").start(it) }
        assertEquals("error|CLOUD_NOT_CONFIGURED|true", noTok.await("error"))
    }
}
