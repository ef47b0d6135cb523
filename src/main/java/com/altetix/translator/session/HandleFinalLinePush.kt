/*
 * Copies a finalized line's fields into the given JSONObject, writing origin under "text" and
 * sourceLang under "lang"; lineId and noTranslate come from the constructor, not from the line.
 */
package com.altetix.translator.session

import com.altetix.translator.data.Line
import org.json.JSONObject

/** handleFinal — payload for a finalized line. */
internal class HandleFinalLinePush(
    private val lineId: String,
    private val line: Line,
    private val skipTranslate: Boolean,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        push.put("lineId", lineId)
        push.put("text", line.origin)
        push.put("startMs", line.startMs)
        push.put("endMs", line.endMs)
        push.put("lang", line.sourceLang)
        push.put("targetLang", line.targetLang)
        // An empty side leaves the key out.
        if (line.side.isNotEmpty()) push.put("side", line.side)
        // 原始 speaker(int|null) 透传 + 派生 label.
        push.put("speaker", line.speaker ?: JSONObject.NULL)
        push.put("speakerLabel", line.effectiveSpeakerLabel())
        push.put("noTranslate", skipTranslate)
        // A null translated or engine becomes an empty string, so both keys are always present.
        push.put("translated", line.translated ?: "")
        push.put("status", line.status)
        push.put("engine", line.engine ?: "")
    }
}
