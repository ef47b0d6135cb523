/*
 * Fills a toast payload with its single "message" field.
 */
package com.altetix.translator.session

import org.json.JSONObject

/** 推送 toast 消息：j.put("message", message)。 */
internal class PushToastBlock(private val message: String) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) { j.put("message", message) }
}
