package com.altetix.translator.session

import org.json.JSONObject

/** applyTranslation — the line no longer exists, so the translation is discarded. */
internal class ApplyTranslationErrorLine(
    private val lineId: String,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        // The error object goes alongside the lineId, so a receiver can match the discard to its
        // line; code stays INTERNAL.
        push.put("lineId", lineId)
        push.put(
            "error",
            JSONObject()
                .put("code", "INTERNAL")
                .put("message", "该句已不存在，翻译结果丢弃")
        )
    }
}
