package com.altetix.translator

// host.requestRecordPermission 使用：发起麦克风授权。
class RequestRecordPermissionAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        // Delegates to the activity, which owns the permission request.
        activity.requestAudioPermissionInternal()
    }
}
