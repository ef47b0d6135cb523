/*
 * Writes a per-line translation error with a nested error object holding code and message. An
 * empty side string omits the "side" key, so receivers must handle its absence.
 */
package com.altetix.translator.session

import org.json.JSONObject

/** 推送翻译错误：lineId、error{code, message}，side 非空时一并写入。 */
internal class PushTranslationErrorBlock(
    private val lineId: String,
    private val code: String,
    private val message: String,
    private val side: String
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        j.put("lineId", lineId)
        j.put("error", JSONObject().put("code", code).put("message", message))
        if (side.isNotEmpty()) j.put("side", side)
    }
}
