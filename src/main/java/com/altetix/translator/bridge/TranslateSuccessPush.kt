/*
 * Builds the success push for a translate request with ok true. It carries the translated text,
 * engine and latencyMs from the TranslateOutcome.Ok, alongside the language codes supplied by the
 * caller.
 */
package com.altetix.translator.bridge

import com.altetix.translator.engine.TranslateOutcome
import org.json.JSONObject

class TranslateSuccessPush(
    private val requestId: String,
    private val outcome: TranslateOutcome.Ok,
    private val sourceLang: String,
    private val targetLang: String,
) : (JSONObject) -> Unit {
    /**
     * sourceLang and targetLang are echoed from the caller, not taken from the outcome.
     */
    override fun invoke(push: JSONObject) {
        // Unlike the failure pushes, this one sets ok to true and writes no error key.
        push.put("requestId", requestId)
            .put("ok", true)
            .put("text", outcome.text)
            .put("sourceLang", sourceLang)
            .put("targetLang", targetLang)
            .put("engine", outcome.engine)
            .put("latencyMs", outcome.latencyMs)
    }
}
