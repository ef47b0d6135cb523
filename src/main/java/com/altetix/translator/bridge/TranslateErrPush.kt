package com.altetix.translator.bridge

import com.altetix.translator.engine.TranslateOutcome
import org.json.JSONObject

class TranslateErrPush(
    private val requestId: String,
    private val outcome: TranslateOutcome,
) : (JSONObject) -> Unit {
    /**
     * outcome must be TranslateOutcome.Err or the casts throw; its error code and message are
     * passed through unchanged.
     */
    override fun invoke(push: JSONObject) {
        push.put("requestId", requestId)
            .put("ok", false)
            .put(
                "error",
                JSONObject()
                    .put("code", (outcome as TranslateOutcome.Err).error.code)
                    .put("message", (outcome as TranslateOutcome.Err).error.message),
            )
    }
}
