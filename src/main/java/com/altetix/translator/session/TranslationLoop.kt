/*
 * Consumes the pending translation queue. take() blocks, so the loop holds its thread until
 * interrupted or cancelled. Errors are reported by queuing pushTranslationError on the worker
 * rather than pushing them directly.
 */
package com.altetix.translator.session

import com.altetix.translator.util.FLog
import java.util.concurrent.CancellationException

/**
 * TranslationLoop：翻译消费循环。
 *
 *  逐个从 SessionController.pendingTranslations 取任务交给 translateOne；翻译引擎不可用或
 *  翻译失败时推送单行翻译错误，循环继续；线程被中断时退出。
 */
internal suspend fun translationLoop() {
    while (true) {
        // The interrupt flag is restored before returning so callers further up still see the
        // interrupt.
        val job = try { SessionController.pendingTranslations.take() } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return }
        // translator is read again for each job; when it is null, the job is reported as failed
        // and dropped.
        val translator = SessionController.translator
        if (translator == null) {
            SessionController.worker.execute { SessionController.pushTranslationError(job.lineId, "INTERNAL", "翻译引擎不可用（会话已结束或初始化失败）") }
            continue
        }
        // The finally block decrements the counter on success, failure and cancellation alike,
        // keeping it balanced.
        SessionController.translationsInFlight.incrementAndGet()
        try {
            SessionController.translateOne(translator, job)
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the loop instead of becoming a line error.
            throw e
        } catch (e: Throwable) {
            // 除取消外的任何异常都转为单行翻译错误推送，循环继续
            FLog.w("翻译异常: ${e.javaClass.simpleName}")
            SessionController.worker.execute { SessionController.pushTranslationError(job.lineId, "INTERNAL", "翻译失败：${e.message ?: e.javaClass.simpleName}") }
        } finally {
            SessionController.translationsInFlight.decrementAndGet()
        }
    }
}
