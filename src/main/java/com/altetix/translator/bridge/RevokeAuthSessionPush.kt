/*
 * Builds its push by forwarding the JSON, request id and API result to the bridge's shared
 * putApiOutcome helper.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

/** revokeAuthSession 的接口结果推送。 */
internal class RevokeAuthSessionPush(
    private val bridge: FanyiNativeBridge,
    private val requestId: String,
    private val result: AccountApi.Result,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) = bridge.putApiOutcome(json, requestId, result)
}
