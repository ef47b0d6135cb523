/*
 * Checks that AudioFocusManager requests focus, forwards focus changes to its loss and gain
 * callbacks, and abandons the same request it made.
 */
package com.altetix.translator.audio

import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioFocusManagerTest {
    @Test fun focusChangesReachTheCallbacksAndAbandonReleases() {
        val ctx = RuntimeEnvironment.getApplication()
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val events = ArrayList<String>()
        val m = AudioFocusManager(ctx, { transient -> events.add("loss:$transient") }, { events.add("gain") })
        assertTrue(m.request())
        val req = shadowOf(am).lastAudioFocusRequest
        // A ducking loss sends nothing, a transient loss sends loss:true, a gain sends gain and a
        // permanent loss sends loss:false, as the expected list shows.
        for (c in listOf(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS)) req.listener.onAudioFocusChange(c)
        assertEquals(listOf("loss:true", "gain", "loss:false"), events)
        m.abandon()
        // Abandoning must release the exact request object captured at request time.
        assertEquals(req.audioFocusRequest, shadowOf(am).lastAbandonedAudioFocusRequest)
    }
}
