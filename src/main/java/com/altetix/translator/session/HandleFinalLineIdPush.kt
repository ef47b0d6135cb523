/*
 * Puts only the finalized line's id under "lineId" in the given JSONObject.
 */
package com.altetix.translator.session

import org.json.JSONObject

/** handleFinal — line id payload. */
internal class HandleFinalLineIdPush(
    private val lineId: String,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        push.put("lineId", lineId)
    }
}
