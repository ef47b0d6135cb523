package com.altetix.translator.session

import org.json.JSONObject

/** dropForeignLine — id of the dropped line. */
internal class DropForeignLinePush(
    private val lineId: String,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        // Only the id is sent; the receiver drops its own copy of that line.
        push.put("lineId", lineId)
    }
}
