/*
 * Holds the live subtitle lines keyed by line id and updates the same Line objects in place as
 * partial, final and late-translation events arrive. Because of this, values() returns a new list
 * whose elements are still the shared, mutable lines. A line starts as partial and moves to final,
 * translated, no_translation or no_translate. onPartial never moves it back, and
 * markMissingTranslationsAtStop closes out final lines still waiting for a translation.
 */
package com.altetix.translator.session

import com.altetix.translator.data.Line
import com.altetix.translator.data.SpeakerLabels

/**
 * 实时字幕的【in-memory 累积视图】合并器：按 lineId 合并 partial / final / 晚到译文，
 * 保持插入顺序并为新行分配递增 seq。
 *
 * 线程：除 [markMissingTranslationsAtStop] 外，接口均 synchronized。
 */
class RealtimeSubtitleMerger {

    /**
     * Order is the first time each id was seen; later updates to an id keep its position.
     */
    private val map = LinkedHashMap<String, Line>()

    /**
     * Last assigned seq; only a new id increments it, so the first line gets 1, and after clear
     * numbering restarts from 1.
     */
    private var seq = 0

    val size: Int
        @Synchronized get() = map.size

    @Synchronized
    fun values(): List<Line> = map.values.toList()

    @Synchronized
    fun line(lineId: String): Line? = map[lineId]

    @Synchronized
    fun remove(lineId: String): Line? = map.remove(lineId)

    /** 清空全部行并重置 seq。 */
    @Synchronized
    fun clear() {
        map.clear()
        seq = 0
    }

    /**
     * partial 事件：流式文本累积。译文为空时不写 translated。
     * 已非 partial 的 id 不被 partial 降级。
     */
    @Synchronized
    fun onPartial(
        lineId: String,
        text: String,
        translated: String?,
        sourceLang: String,
        targetLang: String,
        startMs: Long,
        endMs: Long,
        now: Long = System.currentTimeMillis(),
    ): Line {
        val existed = map[lineId]
        // A later partial for an id that is already final or translated returns the stored line
        // untouched.
        if (existed != null && existed.status != "partial") return existed

        // An existing partial line keeps its seq and createdAt; only the text, translation,
        // languages and times are refreshed below.
        val line = existed ?: Line(
            id = lineId,
            seq = ++seq,
            origin = text,
            status = "partial",
            sourceLang = sourceLang,
            targetLang = targetLang,
            startMs = startMs,
            endMs = endMs,
            createdAt = now,
        ).also { map[lineId] = it }

        line.origin = text
        val incoming = translated?.trim()
        // A blank incoming translation leaves any earlier partial translation and its engine in
        // place.
        if (!incoming.isNullOrEmpty()) {
            line.translated = incoming
            line.engine = ENGINE_SONIOX
        }
        line.sourceLang = sourceLang
        line.targetLang = targetLang
        line.startMs = startMs
        line.endMs = endMs
        return line
    }

    /**
     * final 事件：
     * - [skipTranslate] → 译文清空，status="no_translate"，engine 为 null；
     * - [translated] 非空 → 覆盖译文，status="translated"；
     * - [translated] 空 → 保留已有译文（有则 status="translated"），
     *   否则按 [translationAvailable] 标为 "final" 或 "no_translation"，由 [onLateTranslation] 补。
     */
    @Synchronized
    fun onFinal(
        lineId: String,
        text: String,
        translated: String?,
        translationEngine: String,
        startMs: Long,
        endMs: Long,
        sourceLang: String,
        targetLang: String,
        speaker: Int?,
        speakerLabel: String,
        skipTranslate: Boolean,
        translationAvailable: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Line {
        val existed = map[lineId]
        val incomingTranslated = translated?.trim().orEmpty()
        val prevTranslated = existed?.translated?.trim().orEmpty()

        // Example: with no skip, an empty incoming translation and an earlier "hola", the line
        // gets "hola" with status translated; with nothing earlier and translationAvailable false,
        // the status is no_translation.
        val finalTranslated = when {
            skipTranslate -> ""
            incomingTranslated.isNotEmpty() -> incomingTranslated
            prevTranslated.isNotEmpty() -> prevTranslated
            else -> ""
        }
        val finalStatus = when {
            skipTranslate -> "no_translate"
            finalTranslated.isNotEmpty() -> "translated"
            !translationAvailable -> "no_translation"
            else -> "final"
        }
        val finalEngine = when {
            skipTranslate -> null
            // A blank engine name falls back to ENGINE_SONIOX; without any translation, the
            // previous engine is kept.
            finalTranslated.isNotEmpty() -> translationEngine.trim().ifBlank { ENGINE_SONIOX }
            else -> existed?.engine
        }

        val line = existed ?: Line(
            id = lineId,
            seq = ++seq,
            origin = text,
            status = finalStatus,
            sourceLang = sourceLang,
            targetLang = targetLang,
            startMs = startMs,
            endMs = endMs,
            createdAt = now,
        ).also { map[lineId] = it }

        line.origin = text
        // skipTranslate stores an empty string, while an otherwise missing translation is stored
        // as null.
        line.translated = if (skipTranslate) "" else finalTranslated.ifEmpty { null }
        line.status = finalStatus
        line.engine = finalEngine
        line.sourceLang = sourceLang
        line.targetLang = targetLang
        line.startMs = startMs
        line.endMs = endMs
        line.speaker = speaker
        // A blank label falls back to one derived from the speaker number.
        line.speakerLabel = speakerLabel.ifBlank { SpeakerLabels.labelOrEmpty(speaker) }
        return line
    }

    /**
     * 晚到译文。status 为 no_translate 或译文为空时原样返回该行。
     * @return 已更新的行；若 id 不在 [map] 里返回 null。
     */
    fun onLateTranslation(lineId: String, translated: String, engine: String = ENGINE_SONIOX): Line? = synchronized(this) {
        val line = map[lineId] ?: return null
        // no_translate lines never take a late translation; any other status, including partial
        // and no_translation, becomes translated when the text is non-blank.
        if (line.status == "no_translate") return line
        val t = translated.trim()
        if (t.isEmpty()) return line
        line.translated = t
        line.engine = engine.trim().ifBlank { ENGINE_SONIOX }
        line.status = "translated"
        line
    }

    /**
     * stop 时把还卡在 final 但没拿到译文的行标成 no_translation。
     * @return 被修改过的 line 列表。
     */
    fun markMissingTranslationsAtStop(): List<Line> {
        val updated = mutableListOf<Line>()
        // Only lines whose status is exactly final and whose translation is null or blank change,
        // and the returned list holds just those lines.
        for (line in map.values) {
            if (line.status != "final") continue
            val translated = line.translated
            if (!translated.isNullOrBlank()) continue
            line.status = "no_translation"
            updated += line
        }
        return updated
    }

    companion object {
        const val ENGINE_SONIOX = "soniox"
    }
}
