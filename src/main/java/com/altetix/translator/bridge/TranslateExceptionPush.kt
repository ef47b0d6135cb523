/*
 * Turns a Throwable raised during translation into a failure push with ok false and code INTERNAL.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

class TranslateExceptionPush(
    private val requestId: String,
    private val t: Throwable,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {
        // The message is a fixed Chinese prefix followed by t.message, or by the class simple name
        // when the message is null; a bare IllegalStateException yields the prefix plus
        // IllegalStateException.
        push.put("requestId", requestId)
            .put("ok", false)
            .put(
                "error",
                JSONObject()
                    .put("code", "INTERNAL")
                    .put("message", "翻译失败：${t.message ?: t.javaClass.simpleName}"),
            )
    }
}
