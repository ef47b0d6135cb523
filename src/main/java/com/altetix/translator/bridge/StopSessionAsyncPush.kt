package com.altetix.translator.bridge

import org.json.JSONObject

/**
 * Copies every field of the stop-session result except `ok` into the push,
 * then always reports `ok` as true.
 */
internal class StopSessionAsyncPush(
    private val requestId: String,
    private val result: JSONObject,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("requestId", requestId)
        val keys = result.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Skipping ok here keeps the result's own value from surviving; ok is written last as
            // true.
            if (key != "ok") json.put(key, result.get(key))
        }
        json.put("ok", true)
    }
}
