/*
 * Writes request id, ok and HTTP status, then the body on success or an error object otherwise.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

/** 转发服务端响应：成功带 body，失败带 error（code 为空时用 INTERNAL）。 */
internal class ServerApiPush(
    private val requestId: String,
    private val result: AccountApi.Result,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("requestId", requestId).put("ok", result.ok).put("status", result.httpStatus)
        if (result.ok) {
            json.put("body", result.body)
        } else {
            // ifBlank treats whitespace-only codes as missing too, so they also become INTERNAL.
            json.put("error", JSONObject().put("code", result.code.ifBlank { "INTERNAL" }).put("message", result.message))
        }
    }
}
