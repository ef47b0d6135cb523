/*
 * Reports a standalone notification permission request's outcome as a permission name plus granted
 * flag in a JSON object.
 */
package com.altetix.translator

import org.json.JSONObject

// onRequestPermissionsResult 使用：单独申请的通知权限结果载荷。
class NotificationPermissionPayload(private val granted: Boolean) : Function1<JSONObject, Unit> {
    override fun invoke(permissionResult: JSONObject) {
        permissionResult.put("permission", "android.permission.POST_NOTIFICATIONS")
        permissionResult.put("granted", granted)
    }
}
