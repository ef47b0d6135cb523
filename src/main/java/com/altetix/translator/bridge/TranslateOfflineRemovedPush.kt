/*
 * Fails a translate request with the fixed OFFLINE_REMOVED code and a fixed Chinese message; only
 * requestId varies between instances.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

class TranslateOfflineRemovedPush(
    private val requestId: String,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {
        push.put("requestId", requestId)
            .put("ok", false)
            .put(
                "error",
                JSONObject()
                    .put("code", "OFFLINE_REMOVED")
                    .put("message", "本版本仅支持云端翻译（OFFLINE_REMOVED）"),
            )
    }
}
