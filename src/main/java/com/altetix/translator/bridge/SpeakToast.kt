package com.altetix.translator.bridge

/** speak completion → toast event. */
internal object SpeakToast : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // Each completion, success or failure, raises exactly one toast event.
        EventBus.push("toast", SpeakPush(ok))
    }
}
