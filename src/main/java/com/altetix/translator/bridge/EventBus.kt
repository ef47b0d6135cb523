/*
 * Sends JSON events from Android code into a WebView, one JavaScript call per event, and stamps
 * each event with a sequence number and a timestamp. While no emitter is attached, events wait in
 * a bounded FIFO queue, and setEmitter hands that queue over in order. Once an emitter is
 * attached, push delivers each event directly, switching to the main thread when needed. The lock
 * guards the counter, the queue and changes to the emitter. If the emitter is gone by the time a
 * posted call runs, emit puts that call back in the queue.
 */
package com.altetix.translator.bridge

import android.os.Handler
import android.os.Looper
import com.altetix.translator.util.FLog
import java.util.ArrayDeque
import org.json.JSONObject

/**
 * 事件总线（Android → WebView）。
 * - 单调递增 seq。
 * - 前端未就绪（emitter 未挂）时进入 FIFO 队列，最大 4000 条，超出丢弃最旧。
 * - asr_partial 同 lineId 在队列内去重保留最新。
 * - 每条事件自带 seq/ts。
 * - 推送为「一次性 evaluateJavascript」：每次发一条 JS 调用，不维持轮询。
 */
object EventBus {

    /** 推送到 WebView 的调用发射器（一次性 evaluateJavascript） */
    @Volatile
    private var emitter: ((String) -> Unit)? = null

    /**
     * Guarded by lock. push and nextSeq both increment it, so the numbers they hand out never
     * repeat until reset.
     */
    private var seq = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    private data class QueuedEvent(
        val seq: Long,
        val type: String,
        val json: String,
        val lineId: String?,
    )

    /**
     * Holds bare JSON without the JavaScript wrapper, which jsCall adds back at flush time.
     */
    private val queue: ArrayDeque<QueuedEvent> = ArrayDeque()
    private const val MAX_QUEUE = 4000
    private val lock = Any()

    private const val PREFIX = "window.FanyiEvents&&window.FanyiEvents.push("
    private const val SUFFIX = ");"

    /** 绑定 emitter；页面未就绪时持有，就绪后 flush 全量排队事件（FIFO）。 */
    fun setEmitter(fn: ((String) -> Unit)?) {
        // Detaching makes every later push queue its event again.
        if (fn == null) {
            synchronized(lock) { emitter = null }
            return
        }
        val flush: List<QueuedEvent>
        // The queue is swapped out under the lock and the emitter is called outside it, so other
        // pushes are not blocked while the emitter runs. The flush happens on the caller's thread.
        synchronized(lock) {
            emitter = fn
            flush = queue.toList()
            queue.clear()
        }
        // A failing call is logged and skipped, and the remaining events are still sent.
        flush.forEach { e -> runCatching { fn(jsCall(e.json)) }.onFailure {
            FLog.w("事件 flush 失败: ${it.javaClass.simpleName}")
        } }
        if (flush.isNotEmpty()) {
            FLog.d("EventBus flush ${flush.size} 条事件，当前 seq=$seq")
        }
    }

    fun isAttached(): Boolean = emitter != null

    /** 取下一 seq */
    fun nextSeq(): Long = synchronized(lock) {
        seq += 1
        seq
    }

    /** 推送事件；返回 seq */
    fun push(type: String, payload: (JSONObject.() -> Unit) = {}): Long {
        var json: String
        val currentSeq: Long
        var shouldPush = false

        synchronized(lock) {
            // The seq is taken under the same lock as the queue decision, so queued events stay in
            // seq order.
            currentSeq = seq + 1
            seq = currentSeq
            val obj = JSONObject().apply {
                put("seq", currentSeq)
                put("type", type)
                put("ts", System.currentTimeMillis())
                // If the payload builder throws, the event is still sent with seq, type, ts and
                // any fields set before the throw.
                runCatching { payload(this) }.onFailure {
                    FLog.w("构建事件 $type 失败: ${it.javaClass.simpleName}")
                }
            }
            // The lineId is read back from the payload only so that queued asr_partial events can
            // be deduplicated.
            val lineId = obj.optString("lineId", "").takeIf { it.isNotEmpty() }
            json = obj.toString()

            if (emitter == null) {
                enqueueLocked(QueuedEvent(currentSeq, type, json, lineId))
            } else {
                shouldPush = true
            }
        }

        if (shouldPush) deliver(json)
        return currentSeq
    }

    /** 通过一次性 evaluateJavascript 推送事件，非主线程时切到主线程。 */
    private fun deliver(json: String) {
        val call = jsCall(json)
        // On the main thread the call runs at once. Otherwise it is posted, so it runs after the
        // lock has been released.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            emit(call)
        } else {
            mainHandler.post { emit(call) }
        }
    }

    private fun emit(call: String) {
        // The emitter may have been cleared between push and this posted run.
        val fn = emitter
        if (fn == null) {
            synchronized(lock) {
                if (emitter == null) {
                    // Strips the wrapper to recover the JSON. If parsing fails, seq stays 0 and
                    // type stays empty, so the event is queued without deduplication.
                    val body = call.removePrefix(PREFIX).removeSuffix(SUFFIX)
                    var s = 0L
                    var t = ""
                    var lid: String? = null
                    runCatching {
                        val o = JSONObject(body)
                        s = o.optLong("seq", 0)
                        t = o.optString("type", "")
                        lid = o.optString("lineId", "").takeIf { it.isNotEmpty() }
                    }
                    enqueueLocked(QueuedEvent(s, t, body, lid))
                }
            }
            return
        }
        runCatching { fn(call) }.onFailure {
            FLog.w("推送事件失败: ${it.javaClass.simpleName}")
        }
    }

    /** 生成 JS 调用文本。 */
    fun jsCall(json: String): String = "${PREFIX}${json}${SUFFIX}"

    private fun enqueueLocked(e: QueuedEvent) {
        // Removes older asr_partial entries for the same lineId, so only the newest remains. It
        // goes at the tail, behind events queued after the older partials.
        if (e.type == "asr_partial" && e.lineId != null) {
            val iterator = queue.iterator()
            while (iterator.hasNext()) {
                val queued = iterator.next()
                if (queued.type == "asr_partial" && queued.lineId == e.lineId) {
                    iterator.remove()
                }
            }
        }
        queue.addLast(e)
        // The 4001st queued event causes the oldest event to be dropped.
        while (queue.size > MAX_QUEUE) {
            queue.removeFirst()
        }
    }

    /** 队列大小（排障） */
    fun pendingCount(): Int = synchronized(lock) { queue.size }

    /** 清空队列与 seq */
    fun reset() {
        // The emitter is also cleared, so pushes queue again until setEmitter is called, and the
        // next push gets seq 1.
        synchronized(lock) {
            queue.clear()
            emitter = null
            seq = 0
        }
    }
}
