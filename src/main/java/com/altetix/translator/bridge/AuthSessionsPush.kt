/*
 * Fills a push JSON by handing the stored request id and API result to the bridge's putApiOutcome.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

/** listAuthSessions 的接口结果推送。 */
internal class AuthSessionsPush(
    private val bridge: FanyiNativeBridge,
    private val requestId: String,
    private val result: AccountApi.Result,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) = bridge.putApiOutcome(json, requestId, result)
}
