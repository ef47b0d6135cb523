/*
 * Fills a non-fatal SYSTEM_AUDIO_DENIED error object used when system audio capture authorization
 * cannot be started.
 */
package com.altetix.translator

import org.json.JSONObject

// launchSystemAudioCapture 使用：系统声音采集授权无法发起时的错误载荷。
object SystemAudioDeniedPayload : Function1<JSONObject, Unit> {
    override fun invoke(error: JSONObject) {
        error.put("code", "SYSTEM_AUDIO_DENIED")
        error.put("message", "设备不支持或无法发起系统声音采集授权")
        error.put("fatal", false)
    }
}
