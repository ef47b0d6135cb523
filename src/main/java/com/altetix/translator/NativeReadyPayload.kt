/*
 * Marks a JSON object as native-ready with debug off and hard-coded version name and code.
 */
package com.altetix.translator

import org.json.JSONObject

// pushNativeReady 使用：原生就绪载荷。
object NativeReadyPayload : Function1<JSONObject, Unit> {
    override fun invoke(payload: JSONObject) {
        payload.put("ready", true)
        payload.put("debug", false)
        payload.put("versionName", "1.0.25")
        payload.put("versionCode", 26)
    }
}
