/*
 * Fills a non-fatal PIP_ENTER_FAILED error object for when entering picture-in-picture threw.
 */
package com.altetix.translator

import org.json.JSONObject

// 供 enterPictureInPictureMode 抛异常时推送错误。
object PipEnterErrorPayload : Function1<JSONObject, Unit> {
    override fun invoke(error: JSONObject) {
        error.put("code", "PIP_ENTER_FAILED")
        error.put("message", "无法进入画中画，请稍后重试")
        error.put("fatal", false)
    }
}
