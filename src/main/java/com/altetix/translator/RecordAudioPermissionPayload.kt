/*
 * Writes the microphone permission outcome into a JSON object as the RECORD_AUDIO permission name
 * and its granted flag.
 */
package com.altetix.translator

import org.json.JSONObject

// onRequestPermissionsResult 使用：麦克风权限结果。
class RecordAudioPermissionPayload(private val audioGranted: Boolean) : Function1<JSONObject, Unit> {
    override fun invoke(permissionResult: JSONObject) {
        permissionResult.put("permission", "android.permission.RECORD_AUDIO")
        permissionResult.put("granted", audioGranted)
    }
}
