/*
 * Sealed translation result; callers branch with when on Ok text or Err error.
 */
package com.altetix.translator.engine

/** 翻译结果：成功 {text,engine,latency} / 失败 {error}. */
sealed class TranslateOutcome {
    data class Ok(val text: String, val engine: String, val latencyMs: Long) : TranslateOutcome()
    data class Err(val error: EngineError) : TranslateOutcome()
}
