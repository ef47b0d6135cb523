/*
 * Outcome of preparing a translator: Ready, or Failed carrying the EngineError.
 */
package com.altetix.translator.engine

/** 翻译器预热结果：就绪 / 失败（带错误）。 */
sealed class PrepResult {
    object Ready : PrepResult()
    data class Failed(val error: EngineError) : PrepResult()
}
