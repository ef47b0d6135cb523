/*
 * Reports the notification permission outcome from the combined microphone request as a permission
 * name and granted flag in JSON.
 */
package com.altetix.translator

import org.json.JSONObject

// onRequestPermissionsResult 使用：随麦克风一起申请的通知权限结果。
class PostNotificationsPayload(private val notifGranted: Boolean) : Function1<JSONObject, Unit> {
    override fun invoke(permissionResult: JSONObject) {
        permissionResult.put("permission", "android.permission.POST_NOTIFICATIONS")
        permissionResult.put("granted", notifGranted)
    }
}
