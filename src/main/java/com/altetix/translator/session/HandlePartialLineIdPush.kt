/*
 * Puts only the partial line's id under "lineId" in the given JSONObject.
 */
package com.altetix.translator.session

import org.json.JSONObject

/** handlePartial — line id payload. */
internal class HandlePartialLineIdPush(
    private val lineId: String,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        push.put("lineId", lineId)
    }
}
