/*
 * Puts the full Line, serialized by toJson, under "line" in the given JSONObject.
 */
package com.altetix.translator.session

import com.altetix.translator.data.Line
import org.json.JSONObject

/** handleFinal — full [Line] JSON. */
internal class HandleFinalLineJsonPush(
    private val line: Line,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        push.put("line", line.toJson())
    }
}
