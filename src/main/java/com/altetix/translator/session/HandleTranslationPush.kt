/*
 * Copies an updated line's id, translation, target language, engine and side into the given
 * JSONObject.
 */
package com.altetix.translator.session

import com.altetix.translator.data.Line
import org.json.JSONObject

/** handleTranslation — translated text payload. */
internal class HandleTranslationPush(
    private val updated: Line,
) : (JSONObject) -> Unit {
    override fun invoke(push: JSONObject) {

        push.put("lineId", updated.id)
        push.put("text", updated.translated ?: "")
        push.put("targetLang", updated.targetLang)
        // A null engine is written as "soniox", and a null translation as empty text.
        push.put("engine", updated.engine ?: "soniox")
        if (updated.side.isNotEmpty()) push.put("side", updated.side)
    }
}
