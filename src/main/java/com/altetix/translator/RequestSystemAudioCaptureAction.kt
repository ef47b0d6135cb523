package com.altetix.translator

// host.requestSystemAudioCapture 使用：发起系统声音采集授权。
class RequestSystemAudioCaptureAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        // Delegates to the activity, which owns the projection request.
        activity.launchSystemAudioCapture()
    }
}
