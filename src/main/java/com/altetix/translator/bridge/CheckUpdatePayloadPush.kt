/*
 * Copies every top-level key of the captured payload into the push object, overwriting any key the
 * push already holds.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

class CheckUpdatePayloadPush(
    private val payload: JSONObject,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {
        val keys = payload.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            push.put(k, payload.get(k))
        }
    }
}
