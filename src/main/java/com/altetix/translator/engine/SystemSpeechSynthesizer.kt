/*
 * Speaks text through the platform TextToSpeech engine. The init callback sets a volatile ready
 * flag, and speak, supports and stop check it, so calls made before init finishes or after close
 * return false or do nothing.
 */
package com.altetix.translator.engine

import android.content.Context
import android.speech.tts.TextToSpeech
import com.altetix.translator.engine.util.Langs
import java.util.concurrent.atomic.AtomicLong

/**
 * 系统 TTS（android.speech.tts.TextToSpeech）实现的朗读。
 * Ready once the platform engine reports a successful init; a language speaks only when the
 * engine has its voice data (LANG_MISSING_DATA / LANG_NOT_SUPPORTED → false).
 */
class SystemSpeechSynthesizer(context: Context) : SpeechSynthesizer {
    @Volatile private var ready = false
    private val seq = AtomicLong(0)

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
    }

    override fun isReady(): Boolean = ready

    override fun supports(lang: String): Boolean {
        val locale = Langs.localeOf(lang) ?: return false
        return ready && tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE
    }

    override fun speak(text: String, lang: String): Boolean {
        if (!ready || text.isBlank()) return false
        val locale = Langs.localeOf(lang) ?: return false
        // The language is set again on every speak because one engine serves all languages; a
        // result below LANG_AVAILABLE means missing voice data or an unsupported language.
        if (tts.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE) return false
        // QUEUE_FLUSH drops any utterance still queued, and the counter gives each utterance its
        // own id.
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "fanyi-tts-${seq.incrementAndGet()}") == TextToSpeech.SUCCESS
    }

    override fun stop() {
        if (ready) tts.stop()
    }

    override fun close() {
        ready = false
        runCatching { tts.stop() }
        tts.shutdown()
    }
}
