/*
 * Writes the whole line, serialized by Line.toJson, under the "line" key of the JSONObject handed
 * in.
 */
package com.altetix.translator.session

import com.altetix.translator.data.Line
import org.json.JSONObject

/** applyTranslation — full Line JSON. */
internal class ApplyTranslationLine(
    private val line: Line,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        push.put("line", line.toJson())
    }
}
