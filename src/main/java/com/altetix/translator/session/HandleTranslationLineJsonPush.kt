/*
 * Puts the translated Line, serialized by toJson, under "line" in the given JSONObject.
 */
package com.altetix.translator.session

import com.altetix.translator.data.Line
import org.json.JSONObject

/** handleTranslation — full Line after translation. */
internal class HandleTranslationLineJsonPush(
    private val updated: Line,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        push.put("line", updated.toJson())
    }
}
