package com.altetix.translator.engine.cloud

/**
 * Parsed messages received from the cloud server.
 */
sealed class ServerMessage {
    data class Ready(
        val sessionId: String,
        val provider: String,
        val sampleRate: Int,
        val format: String,
        val channels: Int,
        /** Source-language code reported by the server ("" when not given). */
        val language: String = "",
        /** True if the server reports translation as enabled. */
        val translationEnabled: Boolean = false,
        /** Translation engine name; empty when not given. */
        val translationEngine: String = "",
        val translationMode: String = "",
        /** Source/target languages of the active translation pair. */
        val translationSourceLang: String = "",
        val translationTargetLang: String = "",
    ) : ServerMessage()

    /**
     * Interim text for lineId. A later Partial or Final with the same lineId refers to the same
     * line, so it should replace this text instead of being added alongside it.
     */
    data class Partial(
        val lineId: String,
        val text: String,
        val speaker: Int? = null,
        val speakerLabel: String = "",
        /** Inline translation, empty when none was sent. */
        val translated: String = "",
        val translationEngine: String = "",
        val language: String = "",
        val translatedLang: String = "",
    ) : ServerMessage()

    /**
     * Final result for a line: carries startMs and endMs, which Partial lacks. The defaults (""
     * for strings, null speaker) stand for fields the server left out, so an empty string here
     * means "not given".
     */
    data class Final(
        val lineId: String,
        val text: String,
        val startMs: Long,
        val endMs: Long,
        val speaker: Int? = null,
        val speakerLabel: String = "",
        val translated: String = "",
        val translationEngine: String = "",
        val language: String = "",
        val translatedLang: String = "",
    ) : ServerMessage()

    /** Translation for a previously sent line, matched by [lineId]. */
    data class Translation(
        val lineId: String,
        val text: String,
        val translationEngine: String = "",
    ) : ServerMessage()

    /**
     * elapsedSec defaults to 0.0 when not sent.
     */
    data class Billing(
        val minutesLeft: Int,
        val elapsedSec: Double = 0.0,
    ) : ServerMessage()

    data class Error(
        val code: String,
        val message: String,
    ) : ServerMessage()

    object Pong : ServerMessage()
    object Finished : ServerMessage()
    /**
     * Stands for a message that could not be mapped to any other subtype, so it can be ignored
     * without stopping the session.
     */
    object Unknown : ServerMessage()
}
