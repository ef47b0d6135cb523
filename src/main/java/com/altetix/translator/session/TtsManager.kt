/*
 * Keeps one process-wide text-to-speech engine and runs init, speak, stop and release on a single
 * daemon thread. Because of this, engine creation, use and closing happen in the order they were
 * submitted. The engine field is volatile, so isReady can read it from any thread. After release
 * clears the engine, the next speak rebuilds it from the context stored by init.
 */
package com.altetix.translator.session

import android.content.Context
import com.altetix.translator.engine.EngineModule
import com.altetix.translator.engine.SpeechSynthesizer
import com.altetix.translator.util.FLog
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 统一的朗读管理器 (进程级单例)
 *
 * 所有操作在单个后台线程上排队执行，全局只有一个 TTS 引擎。
 */
object TtsManager {

    /** 单线程派发任务, 避免 init 期间被多次发起 */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { run ->
        Thread(run, "fanyi-tts").apply { isDaemon = true }
    }

    /**
     * Written only on the executor thread. It is null before creation, after a failed init, or
     * after release.
     */
    @Volatile private var synth: SpeechSynthesizer? = null
    /**
     * Set immediately on the caller's thread, so a speak queued before init finishes can still
     * create the engine itself.
     */
    @Volatile private var initContext: Context? = null

    /** 预热 TTS 引擎; 调用幂等 */
    fun init(context: Context) {
        initContext = context.applicationContext
        executor.execute {
            // The check runs inside the queue, so repeated init calls create at most one engine.
            if (synth != null) return@execute
            runCatching {
                synth = EngineModule.tts(context.applicationContext)
                FLog.d("TTS 引擎已创建")
            }.onFailure {
                FLog.w("TTS 初始化失败: ${it.javaClass.simpleName}")
                synth = null
            }
        }
    }

    /**
     * 朗读
     * @param onResult 回调确认是否已交给系统 TTS 朗读, 在后台线程上调用。
     */
    fun speak(text: String, lang: String, onResult: ((Boolean) -> Unit)? = null) {
        // Blank text is rejected before queuing, so here onResult runs on the caller's thread.
        if (text.isBlank()) {
            onResult?.invoke(false)
            return
        }
        // If init was never called, this is null and the task reports false without creating an
        // engine.
        val ctx = initContext
        executor.execute {
            val ok = runCatching {
                val engine = synth ?: run {
                    if (ctx != null) {
                        EngineModule.tts(ctx).also { synth = it }
                    } else null
                }
                if (engine == null) {
                    false
                } else {
                    // 引擎刚创建, 等到 initialized 之后才会真正可发声, 给 120ms 缓冲.
                    if (!engine.isReady()) {
                        // Waits only once and then speaks anyway; the Boolean returned by
                        // engine.speak becomes the onResult value.
                        Thread.sleep(120)
                    }
                    engine.speak(text, lang)
                }
            }.getOrElse {
                FLog.w("TTS speak 失败: ${it.javaClass.simpleName}")
                false
            }
            // Runs on the executor thread, after any exception has been logged and turned into
            // false.
            onResult?.invoke(ok)
        }
    }

    fun stop() {
        executor.execute {
            runCatching { synth?.stop() }
                .onFailure { FLog.w("TTS stop 异常: ${it.javaClass.simpleName}") }
        }
    }

    /**
     * Reads the field directly instead of queuing, so it returns false while an init is still
     * pending.
     */
    fun isReady(): Boolean = runCatching { synth?.isReady() == true }.getOrElse { false }

    /**
     * 释放引擎.
     * 主动 close 后下次 speak 会自动重新拉起.
     */
    fun release() {
        // Queued like speak and stop, so it never closes an engine a queued speak is using.
        executor.execute {
            runCatching { synth?.close() }
                .onFailure { FLog.w("TTS 释放异常: ${it.javaClass.simpleName}") }
            // Cleared even when close throws, so the next speak builds a fresh engine.
            synth = null
        }
    }
}
