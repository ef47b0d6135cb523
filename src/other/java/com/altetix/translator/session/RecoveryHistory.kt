/*
 * Writes recovered speech-recognition lines into a stored history record for one owner.
 * ensureRecord returns the record id for an owner's session. apply replaces the lines between a
 * start and end time on that record and acknowledges the range to RecoveryClient, then tells
 * listeners when data changed and the owner is still current.
 */
package com.altetix.translator.session

import android.content.Context
import com.altetix.translator.bridge.EventBus
import com.altetix.translator.data.HistoryOwner
import com.altetix.translator.data.HistoryRepository
import com.altetix.translator.data.Line
import com.altetix.translator.engine.AsrRecoveredLine
import com.altetix.translator.engine.cloud.RecoveryClient
import com.altetix.translator.util.FLog
import org.json.JSONArray

object RecoveryHistory {
    fun ensureRecord(
        context: Context,
        ownerId: String,
        sessionId: String,
        sourceLang: String,
        targetLang: String,
        durationMs: Long = 0L,
    ): Long {
        if (ownerId.isBlank() || sessionId.isBlank()) {
            throw IllegalArgumentException("Missing original recovery owner/session")
        }
        // Each call opens its own repository for the owner and closes it in finally, even if the
        // query throws.
        val repository = HistoryRepository(context.applicationContext, ownerId)
        try {
            return repository.ensureRecoveryRecord(sessionId, sourceLang, targetLang, durationMs)
        } finally {
            repository.close()
        }
    }

    fun apply(
        context: Context,
        recordId: Long,
        ownerId: String,
        startMs: Long,
        endMs: Long,
        lines: List<AsrRecoveredLine>,
    ): Boolean {
        if (recordId <= 0L || ownerId.isBlank()) {
            throw IllegalArgumentException("Missing recovery history binding")
        }
        val app = context.applicationContext
        val repository = HistoryRepository(app, ownerId)
        val changed = try {
            repository.replaceRecoveryRange(recordId, startMs, endMs, lines.map(::toHistoryLine))
        } finally {
            repository.close()
        }
        // The acknowledgement follows any replace that completes, whether or not data changed; if
        // replace throws, it is never sent.
        RecoveryClient.acknowledge(recordId, ownerId, startMs, endMs)
        // The owner is checked here and again by the predicate passed to push, which repeats the
        // same comparison.
        if (changed && HistoryOwner.current(app) == ownerId) {
            runCatching {
                EventBus.push(
                    "history_recovered",
                    { HistoryOwner.current(app) == ownerId },
                ) {
                    put("recordId", recordId)
                    put("ownerId", ownerId)
                    put("startMs", startMs)
                    put("endMs", endMs)
                    put("lines", JSONArray().apply {
                        lines.forEach { put(toHistoryLine(it).toJson()) }
                    })
                }
            }.onFailure {
                // A failed notification is only logged by exception class name and does not change
                // the returned result.
                FLog.w("Recovery history notification failed: ${it.javaClass.simpleName}")
            }
        }
        return changed
    }

    /**
     * Status takes the first match. A non-blank translation gives translated. Otherwise, equal
     * non-blank languages give no_translate, for example en to en. Anything else, such as both
     * languages blank, gives no_translation.
     */
    internal fun toHistoryLine(line: AsrRecoveredLine) = Line(
        line.id,
        0,
        line.origin,
        line.translated,
        when {
            line.translated.isNotBlank() -> "translated"
            line.sourceLang.isNotBlank() && line.sourceLang == line.targetLang -> "no_translate"
            else -> "no_translation"
        },
        line.sourceLang,
        line.targetLang,
        line.startMs,
        line.endMs,
        0L,
        speaker = line.speaker,
        speakerLabel = line.speakerLabel,
        sentenceEnd = line.sentenceEnd,
    )
}
