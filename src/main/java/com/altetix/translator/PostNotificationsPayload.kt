package com.altetix.translator

import org.json.JSONObject

// permissionLauncher 使用：通知权限结果。
class PostNotificationsPayload(private val notifGranted: Boolean) : Function1<JSONObject, Unit> {
    override fun invoke(permissionResult: JSONObject) {
        // Reports the notification permission by its manifest name.
        permissionResult.put("permission", "android.permission.POST_NOTIFICATIONS")
        permissionResult.put("granted", notifGranted)
    }
}
