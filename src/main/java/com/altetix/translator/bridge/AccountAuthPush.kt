/*
 * Fills a push JSON object by passing it, the stored request id and the account auth result to
 * bridge.putApiOutcome.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

class AccountAuthPush(
    private val bridge: FanyiNativeBridge,
    private val requestId: String,
    private val result: AccountApi.Result,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {
        bridge.putApiOutcome(push, requestId, result)
    }
}
