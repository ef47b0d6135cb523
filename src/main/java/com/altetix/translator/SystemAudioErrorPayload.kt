/*
 * Writes granted false and a message built from the throwable's message, falling back to its class
 * name when that is null.
 */
package com.altetix.translator

import org.json.JSONObject

// launchSystemAudioCapture 发起授权失败时的载荷。
class SystemAudioErrorPayload(private val t: Throwable) : Function1<JSONObject, Unit> {
    override fun invoke(error: JSONObject) {
        error.put("granted", false)
        error.put("message", "无法发起系统声音授权：${t.message ?: t.javaClass.simpleName}")
    }
}
