/*
 * Drives the synthesizer that EngineModule.tts builds through Robolectric's TextToSpeech shadow.
 * Speech is refused until the engine's init listener reports success, and then it is allowed only
 * for languages whose voice the shadow lists as available. The test also checks that stop and
 * close reach the platform engine and that close ends readiness.
 */
package com.altetix.translator.engine

import android.speech.tts.TextToSpeech
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechSynthesizerTest {
    @Test fun speaksThroughPlatformTtsOnlyWhenReadyAndVoiceInstalled() {
        val synth = EngineModule.tts(RuntimeEnvironment.getApplication())
        val shadow = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertFalse(synth.speak("hello", "en")) // engine not initialised yet
        shadow.onInitListener.onInit(TextToSpeech.SUCCESS)
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        assertTrue(synth.isReady())
        // Only Locale.US is registered, yet en-GB is expected to count as supported, so support is
        // expected to follow the language and not the region.
        assertTrue(synth.supports("en-GB") && !synth.supports("ja") && !synth.supports("xx"))
        assertFalse(synth.speak("こんにちは", "ja")) // no voice pack
        assertFalse(synth.speak("hello", "xx"))
        assertTrue(synth.speak("hello", "en"))
        assertEquals("hello", shadow.lastSpokenText)
        assertEquals(Locale.US, shadow.currentLanguage)
        synth.stop()
        assertTrue(shadow.isStopped)
        synth.close()
        assertTrue(shadow.isShutdown && !synth.isReady())
    }
}
