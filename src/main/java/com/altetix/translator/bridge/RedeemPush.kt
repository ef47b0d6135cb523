/*
 * Lets the bridge's putApiOutcome fill the push JSON from the stored request id and result.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

internal class RedeemPush(
    private val bridge: FanyiNativeBridge,
    private val requestId: String,
    private val result: AccountApi.Result,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) = bridge.putApiOutcome(json, requestId, result)
}
