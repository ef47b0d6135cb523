/*
 * Fills a push JSON object by passing it, the request id and the change-password result to
 * bridge.putApiOutcome.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

class ChangePasswordPush(
    private val bridge: FanyiNativeBridge,
    private val requestId: String,
    private val result: AccountApi.Result,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {
        bridge.putApiOutcome(push, requestId, result)
    }
}
