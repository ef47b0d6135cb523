/*
 * Sets the push message to a reading-aloud notice when ok, or a TTS-unavailable failure text
 * otherwise.
 */
package com.altetix.translator.bridge

import org.json.JSONObject

/** 朗读结果的 toast 文案。 */
internal class SpeakPush(
    private val ok: Boolean,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put(
            "message",
            if (ok) "正在朗读" else "朗读失败：系统 TTS 不可用或缺少该语种语音包",
        )
    }
}
