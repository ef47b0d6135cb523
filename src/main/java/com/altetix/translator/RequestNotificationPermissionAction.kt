/*
 * Forwards a notification permission request to MainActivity, passing true to
 * requestNotificationPermissionIfNeeded.
 */
package com.altetix.translator

// host.requestNotificationPermission 使用：发起通知授权。
class RequestNotificationPermissionAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.requestNotificationPermissionIfNeeded(true)
    }
}
