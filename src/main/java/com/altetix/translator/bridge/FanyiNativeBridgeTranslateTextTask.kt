/*
 * Runs a translation request as a suspending extension on the bridge, passing all seven arguments
 * unchanged to doTranslateText, so any behaviour lives there.
 */
package com.altetix.translator.bridge

import com.altetix.translator.settings.Settings
import org.json.JSONObject

/** Coroutine body launched by translateText; delegates to [FanyiNativeBridge.doTranslateText]. */
internal suspend fun FanyiNativeBridge.translateTextTask(
    o: JSONObject,
    requestId: String,
    text: String,
    sourceLang: String,
    targetLang: String,
    mode: String,
    settings: Settings
) {
    doTranslateText(o, requestId, text, sourceLang, targetLang, mode, settings)
}
