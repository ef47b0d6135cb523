package com.altetix.translator.bridge

import com.altetix.translator.engine.PrepResult
import org.json.JSONObject

class TranslatePrepFailedPush(
    private val requestId: String,
    private val prep: PrepResult,
) : (JSONObject) -> Unit {
    /**
     * prep must be PrepResult.Failed; any other variant throws ClassCastException when the push is
     * filled, not when it is built.
     */
    override fun invoke(push: JSONObject) {
        push.put("requestId", requestId)
            .put("ok", false)
            .put(
                "error",
                JSONObject()
                    .put("code", (prep as PrepResult.Failed).error.code)
                    .put("message", (prep as PrepResult.Failed).error.message),
            )
    }
}
