/*
 * Fills the push sent after logout with a fixed guest state and ok true.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

/**
 * 退出登录后推送游客态：requestId/ok/loggedIn/isAdmin/email/minutesLeft。
 * minutesLeft 仅在接口成功时取自 body，否则为 0。
 */
internal class LogoutPush(private val result: AccountApi.Result?) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("requestId", "logout")
        json.put("ok", true)
        json.put("loggedIn", false)
        json.put("isAdmin", false)
        json.put("email", "")
        // result?.ok covers a null result, and optInt falls back to 0 when the body lacks the key.
        json.put("minutesLeft", if (result?.ok == true) result.body.optInt("minutesLeft", 0) else 0)
    }
}
