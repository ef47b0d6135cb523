package com.altetix.translator.engine

/**
 * 翻译引擎接口。
 */
interface Translator : AutoCloseable {
    /** 预热指定语对，返回准备结果. */
    suspend fun prepare(sourceLang: String, targetLang: String): PrepResult

    /** 翻译一段文本. */
    suspend fun translate(text: String, sourceLang: String, targetLang: String): TranslateOutcome
}
