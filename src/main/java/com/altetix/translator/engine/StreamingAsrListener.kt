/*
 * Receives streaming recognition events, meaning interim and final lines keyed by lineId plus
 * status and errors; the extra result callbacks default to doing nothing.
 */
package com.altetix.translator.engine

/**
 * 流式识别回调；onFinal 带整句的 startMs/endMs。
 */
interface StreamingAsrListener {
    /**
     * The speaker fields are optional, so callers may omit them.
     */
    fun onPartial(lineId: String, text: String, speaker: Int? = null, speakerLabel: String = "")
    fun onFinal(lineId: String, text: String, startMs: Long, endMs: Long, lang: String, speaker: Int? = null, speakerLabel: String = "")
    fun onStatus(status: String, message: String? = null)
    fun onError(error: EngineError)
    /** 译文回调；默认忽略。 */
    fun onTranslation(translation: AsrTranslation) {}

    /** 行语言回调；默认忽略。 */
    fun onLineLangs(langs: AsrLineLangs) {}

    /** 译文元数据回调；默认忽略。 */
    fun onTranslationMeta(meta: AsrTranslationMeta) {}

    /** 计费回调：剩余分钟数；默认忽略。 */
    fun onBilling(minutesLeft: Int) {}
}
