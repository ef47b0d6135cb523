/*
 * Adapts streaming ASR callbacks to the session. Handlers run later on SessionController.worker,
 * not on the thread that invoked the callback. The callback therefore returns without waiting for
 * the session to process the event. Billing is the one event that never touches the controller.
 */
package com.altetix.translator.session

import com.altetix.translator.bridge.EventBus
import com.altetix.translator.engine.AsrLineLangs
import com.altetix.translator.engine.AsrTranslation
import com.altetix.translator.engine.AsrTranslationMeta
import com.altetix.translator.engine.EngineError
import com.altetix.translator.engine.StreamingAsrListener

/**
 * AsrEngineListener：ASR 回调监听。
 *
 *  除 onBilling 直接推送外，每个回调都立即 worker.execute{} 转发到 SessionController 对应的处理方法。
 */
class AsrEngineListener : StreamingAsrListener {

    override fun onStatus(status: String, message: String?) {
        SessionController.worker.execute { SessionController.handleAsrStatus(status, message) }
    }

    override fun onTranslationMeta(meta: AsrTranslationMeta) {
        SessionController.worker.execute { SessionController.handleTranslationMeta(meta) }
    }

    override fun onLineLangs(langs: AsrLineLangs) {
        SessionController.worker.execute { SessionController.handleLineLangs(langs) }
    }

    override fun onTranslation(translation: AsrTranslation) {
        SessionController.worker.execute { SessionController.handleTranslation(translation) }
    }

    /**
     * Pushed inline on the calling thread with no worker hop, as a "billing" event whose payload
     * is just minutesLeft.
     */
    override fun onBilling(minutesLeft: Int) {
        EventBus.push("billing") { put("minutesLeft", minutesLeft) }
    }

    /**
     * handlePartial receives only the line id and text; speaker and speakerLabel are not forwarded
     * here, unlike in onFinal.
     */
    override fun onPartial(lineId: String, text: String, speaker: Int?, speakerLabel: String) {
        SessionController.worker.execute { SessionController.handlePartial(lineId, text) }
    }

    /**
     * Timing (startMs, endMs), language and speaker details travel with the final text in one
     * queued task.
     */
    override fun onFinal(lineId: String, text: String, startMs: Long, endMs: Long, lang: String, speaker: Int?, speakerLabel: String) {
        SessionController.worker.execute { SessionController.handleFinal(lineId, text, startMs, endMs, lang, speaker, speakerLabel) }
    }

    /**
     * Errors are queued on the same worker as other events rather than handled in the callback.
     */
    override fun onError(error: EngineError) {
        SessionController.worker.execute { SessionController.handleAsrError(error) }
    }
}
