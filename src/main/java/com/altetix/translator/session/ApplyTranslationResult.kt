/*
 * Fills the given JSONObject with a translation result: text and engine come from the constructor,
 * while targetLang and side come from the line.
 */
package com.altetix.translator.session

import com.altetix.translator.data.Line
import org.json.JSONObject

/** applyTranslation — translated text payload. */
internal class ApplyTranslationResult(
    private val lineId: String,
    private val translated: String,
    private val line: Line,
    private val engine: String,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        push.put("lineId", lineId)
        push.put("text", translated)
        push.put("targetLang", line.targetLang)
        push.put("engine", engine)
        // An empty side leaves the key out entirely.
        if (line.side.isNotEmpty()) push.put("side", line.side)
    }
}
