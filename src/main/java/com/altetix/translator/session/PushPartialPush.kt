/*
 * Fills the given JSONObject with a partial line's fields from the constructor, writing sourceLang
 * under "lang".
 */
package com.altetix.translator.session

import org.json.JSONObject

/** pushPartial — partial line payload. */
internal class PushPartialPush(
    private val lineId: String,
    private val text: String,
    private val origin: String,
    private val translated: String?,
    private val sourceLang: String,
    private val targetLang: String,
    private val side: String,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        push.put("lineId", lineId)
        push.put("text", text)
        push.put("origin", origin)
        // A null translated becomes an empty string, and an empty side omits its key.
        push.put("translated", translated ?: "")
        push.put("lang", sourceLang)
        push.put("targetLang", targetLang)
        if (side.isNotEmpty()) push.put("side", side)
    }
}
