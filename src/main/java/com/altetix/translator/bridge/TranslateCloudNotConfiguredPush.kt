/*
 * Fails a translate request with ok false and a fixed CLOUD_NOT_CONFIGURED error carrying a fixed
 * Chinese message.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

class TranslateCloudNotConfiguredPush(
    private val requestId: String,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {
        // Only requestId varies between instances, and the requestId, ok and error keys match the
        // other translate failure pushes.
        push.put("requestId", requestId)
            .put("ok", false)
            .put(
                "error",
                JSONObject()
                    .put("code", "CLOUD_NOT_CONFIGURED")
                    .put("message", "云端模式需先配置服务器地址与访问令牌"),
            )
    }
}
