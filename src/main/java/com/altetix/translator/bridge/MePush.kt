/*
 * Delegates all filling of the push JSON to the bridge, passing along the request id and result it
 * holds.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

/** me 的接口结果推送。 */
internal class MePush(
    private val bridge: FanyiNativeBridge,
    private val requestId: String,
    private val result: AccountApi.Result,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) = bridge.putApiOutcome(json, requestId, result)
}
