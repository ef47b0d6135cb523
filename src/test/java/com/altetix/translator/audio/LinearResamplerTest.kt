/*
 * Tests LinearResampler by feeding 16-bit little-endian PCM in read-sized pieces and checking the
 * 16 kHz output sample by sample. Checking every sample also shows that the position carries over
 * between process calls.
 */
package com.altetix.translator.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class LinearResamplerTest {
    private fun pcm(samples: IntArray): ByteArray = ByteArray(samples.size * 2).also { b ->
        samples.forEachIndexed { i, s -> b[2 * i] = (s and 0xFF).toByte(); b[2 * i + 1] = (s shr 8).toByte() }
    }

    /**
     * Rebuilds n bytes into n / 2 signed samples; toShort sign-extends, so the bytes 0xFF 0xFF
     * give -1.
     */
    private fun shorts(b: ByteArray, n: Int) = IntArray(n / 2) { ((b[2 * it + 1].toInt() shl 8) or (b[2 * it].toInt() and 0xFF)).toShort().toInt() }

    /** Feeds [frames] interleaved frames in 20 ms reads sized as SystemAudioCaptureSource sizes them (880 at 44.1 kHz). */
    private fun run(rate: Int, channels: Int, frames: Int, sample: (frame: Int, ch: Int) -> Int): IntArray {
        val r = LinearResampler(rate, 16000, channels)
        // Integer division comes first: 44100 / 1000 * 20 = 880 frames, and 48000 gives 960.
        val chunk = rate / 1000 * 20
        val out = ByteArray(chunk * channels * 4 + 64)
        val all = ArrayList<Int>()
        var f = 0
        while (f < frames) {
            val n = minOf(chunk, frames - f)
            val src = pcm(IntArray(n * channels) { sample(f + it / channels, it % channels) })
            val w = r.process(src, src.size, out)
            all.addAll(shorts(out, w).toList())
            f += n
        }
        return all.toIntArray()
    }

    @Test fun stereo48kDownmixesAndKeepsPositionAcrossFrames() {
        // Left carries 2*i, right -2: the mix is i - 1, and every third input sample is kept.
        val out = run(48000, 2, 9600, { i, ch -> if (ch == 0) 2 * i else -2 })
        // 9600 frames at 48 kHz is 0.2 s, so 3200 outputs are expected, with one fewer allowed.
        assertTrue(out.size in 3199..3200)
        out.forEachIndexed { k, v -> assertEquals("k=$k", 3 * k - 1, v) }
    }

    @Test fun mono44100ResamplesToSixteenKilohertz() {
        val out = run(44100, 1, 44100, { i, _ -> i % 20000 })
        assertTrue(out.size in 15998..16000)
        // The input is the ramp i mod 20000, and output k lies near input k × 2.75625; 7000
        // outputs reach about input 19294, before the ramp wraps.
        for (k in 0 until 7000) assertTrue("k=$k", abs(out[k] - (k * 44100.0 / 16000).toInt()) <= 1)
    }
}
