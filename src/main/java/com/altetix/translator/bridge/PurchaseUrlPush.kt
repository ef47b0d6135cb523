/*
 * Passes the push JSON, its request id and the API result straight to the bridge's putApiOutcome
 * for filling.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

/** getPurchaseUrl 的接口结果推送。 */
internal class PurchaseUrlPush(
    private val bridge: FanyiNativeBridge,
    private val requestId: String,
    private val result: AccountApi.Result,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) = bridge.putApiOutcome(json, requestId, result)
}
