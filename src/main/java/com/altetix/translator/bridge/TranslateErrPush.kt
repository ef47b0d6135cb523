/*
 * Reports an engine TranslateOutcome.Err for one request as a push with ok false and an error
 * object holding code and message. It uses the same key layout as the other translate failure
 * pushes.
 */
package com.altetix.translator.bridge

import com.altetix.translator.engine.TranslateOutcome
import org.json.JSONObject

class TranslateErrPush(
    private val requestId: String,
    private val outcome: TranslateOutcome.Err,
) : (JSONObject) -> Unit {
    /**
     * The error code and message of outcome are passed through unchanged.
     */
    override fun invoke(push: JSONObject) {
        push.put("requestId", requestId)
            .put("ok", false)
            .put(
                "error",
                JSONObject()
                    .put("code", outcome.error.code)
                    .put("message", outcome.error.message),
            )
    }
}
