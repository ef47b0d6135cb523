/*
 * Fills a JSON result for the system audio capture grant, always tagging the audio source as
 * system.
 */
package com.altetix.translator

import org.json.JSONObject

// onActivityResult 使用：投屏授权回调载荷。
class MediaProjectionResultPayload(private val granted: Boolean) : Function1<JSONObject, Unit> {
    override fun invoke(permissionResult: JSONObject) {
        permissionResult.put("granted", granted)
        permissionResult.put("audioSource", "system")
        // Only a denial gets an explanatory message.
        if (!granted) {
            permissionResult.put("message", "用户取消了系统声音采集授权")
        }
    }
}
