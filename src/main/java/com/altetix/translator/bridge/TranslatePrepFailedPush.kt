/*
 * Reports a PrepResult.Failed for one request as a push with ok false, copying the code and
 * message of prep.error into the error object unchanged.
 */
package com.altetix.translator.bridge

import com.altetix.translator.engine.PrepResult
import org.json.JSONObject

class TranslatePrepFailedPush(
    private val requestId: String,
    private val prep: PrepResult.Failed,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {
        push.put("requestId", requestId)
            .put("ok", false)
            .put(
                "error",
                JSONObject()
                    .put("code", prep.error.code)
                    .put("message", prep.error.message),
            )
    }
}
