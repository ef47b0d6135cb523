/*
 * Fills a non-fatal PIP_ENTER_FAILED error object for a system refusal; only its message differs
 * from PipEnterErrorPayload.
 */
package com.altetix.translator

import org.json.JSONObject

// 供 enterPictureInPictureMode 返回 false 时推送错误。
object PipEnterRejectedPayload : Function1<JSONObject, Unit> {
    override fun invoke(error: JSONObject) {
        error.put("code", "PIP_ENTER_FAILED")
        error.put("message", "无法进入画中画，请检查系统设置后重试")
        error.put("fatal", false)
    }
}
