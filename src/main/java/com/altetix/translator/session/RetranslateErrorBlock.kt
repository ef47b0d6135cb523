/*
 * The error code is fixed, so only lineId and message vary, unlike PushTranslationErrorBlock,
 * which takes a code and a side.
 */
package com.altetix.translator.session

import org.json.JSONObject

/** 重译时推送 REALTIME_MT_DISABLED 错误：lineId、error{code, message}。 */
internal class RetranslateErrorBlock(
    private val lineId: String,
    private val message: String
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        j.put("lineId", lineId)
        j.put("error", JSONObject().put("code", "REALTIME_MT_DISABLED").put("message", message))
    }
}
