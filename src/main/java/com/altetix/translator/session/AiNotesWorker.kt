/*
 * Fills in AI notes for saved sessions by posting their usable lines to the insights endpoint and
 * writing the result back through the history repository. Three entry points lead to the same
 * per-record routine. submit queues one record on the background thread. runPending handles a
 * batch on the caller's thread and reports whether work remains. sweepPending scans a batch on the
 * background thread. Each run reloads the record, returns early if it is already done, and
 * otherwise writes one of the status constants, except on transient server errors, where the
 * stored status is left as it was.
 */
package com.altetix.translator.session

import android.content.Context
import com.altetix.translator.bridge.AccountApi
import com.altetix.translator.data.HistoryDb
import com.altetix.translator.data.HistoryRepository
import com.altetix.translator.data.Line
import com.altetix.translator.util.FLog
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 【Android 版 AI 纪要补生成 worker】
 *
 * 把待生成的会话逐条调 `/api/ai/insights` 补齐标题/摘要/AI Notes/重点/待办/脑图。
 *
 * 0 < durationMs < 60s 的短会话只写标题并标记 skipped，其余写入完整结果。
 */
object AiNotesWorker {

    const val STATUS_PENDING = "pending"
    const val STATUS_FAILED = "failed"
    const val STATUS_DONE = "done"
    const val STATUS_SKIPPED = "skipped"

    /**
     * Durations from 1 to 59_999 ms count as short: 45_000 is short, while 0 or a negative value
     * is not and gets full notes.
     */
    private const val MIN_MS_FOR_NOTES = 60_000L
    /**
     * Batch size per call for both runPending and sweepPending.
     */
    private const val SWEEP_LIMIT = 3

    /**
     * A single worker thread, so queued runs and sweeps execute one after another rather than in
     * parallel.
     */
    private val pool: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "fanyi-ai-notes").apply { isDaemon = true }
    }
    /** One run per owner and record at a time, whether it comes from submit or from the job. */
    private val tasks = AiNotesTaskQueue(pool)

    /**
     * 为指定会话触发补生成。
     * 同步入队，真正的 HTTP 走后台线程。
     */
    fun submit(context: Context, recordId: Long, owner: String) {
        // Non-positive ids are ignored before anything is queued.
        if (recordId <= 0) return
        // Only the application context is captured, so queued work holds no reference to a
        // shorter-lived caller context.
        val appCtx = context.applicationContext
        tasks.submit(owner, recordId) {
            // Failures are only logged by exception class; the record keeps whatever status runOne
            // last wrote, if any.
            try {
                runOne(appCtx, recordId, owner)
            } catch (t: Throwable) {
                FLog.w("AI 纪要补生成异常 recordId=$recordId: ${t.javaClass.simpleName}")
            }
        }
    }

    /**
     * The job's run ([AiNotesJobService]): works through the pending records on the caller's
     * thread, at most [SWEEP_LIMIT] at a time. Returns true when records are still pending
     * afterwards (a transient error, or more than one batch), so the job is retried.
     */
    fun runPending(context: Context): Boolean {
        val appCtx = context.applicationContext
        val db = HistoryDb(appCtx)
        for ((recordId, owner) in db.listPendingAiRecords(limit = SWEEP_LIMIT)) {
            try {
                tasks.runOrJoin(owner, recordId) { runOne(appCtx, recordId, owner) }
            } catch (e: InterruptedException) {
                // Catching the exception clears the interrupt flag, so it is set again, and true
                // is returned so the job is run again instead of losing the remaining records.
                Thread.currentThread().interrupt()
                return true
            } catch (t: Throwable) {
                FLog.w("AI 纪要补生成失败 recordId=$recordId: ${t.javaClass.simpleName}")
            }
        }
        // A second query with limit 1 only answers whether anything is left, covering both records
        // kept pending by transient errors and records beyond this batch.
        return db.listPendingAiRecords(limit = 1).isNotEmpty()
    }

    /**
     * 扫描并补生成待处理的会话。
     * 每次最多取 [SWEEP_LIMIT] 条。
     */
    fun sweepPending(context: Context) {
        val appCtx = context.applicationContext
        // The whole scan runs on the worker thread, calling runOne directly for each record in
        // turn.
        pool.execute {
            try {
                val db = HistoryDb(appCtx)
                val pending = db.listPendingAiRecords(limit = SWEEP_LIMIT)
                if (pending.isEmpty()) return@execute
                FLog.d("AI 纪要补生成：发现 ${pending.size} 条待处理")
                for ((recordId, owner) in pending) {
                    try { runOne(appCtx, recordId, owner) } catch (t: Throwable) {
                        FLog.w("AI 纪要补生成失败 recordId=$recordId: ${t.javaClass.simpleName}")
                    }
                }
            } catch (t: Throwable) {
                FLog.w("AI 纪要补生成扫描失败: ${t.javaClass.simpleName}")
            }
        }
    }

    // ────────────── 内部 ──────────────

    private fun runOne(context: Context, recordId: Long, owner: String) {
        val repo = HistoryRepository(context, owner)
        // A missing record ends the run without any write.
        val (session, lines) = repo.get(recordId) ?: return
        // 已生成成功直接跳过
        if (session.aiStatus == STATUS_DONE) return
        // Lines with a blank origin or still-partial status are neither sent nor counted; if none
        // remain, the record is marked skipped without any request.
        val validLines = lines.filter {
            it.origin.isNotBlank() && it.status != "partial"
        }
        if (validLines.isEmpty()) {
            repo.updateAi(recordId, aiStatus = STATUS_SKIPPED)
            return
        }
        // 短会话（<60s）仍请求，但只保留标题
        val tooShort = session.durationMs in 1..(MIN_MS_FOR_NOTES - 1)
        val resp = postInsights(context, recordId, session.durationMs, session.sourceLang, validLines)
        if (!resp.ok) {
            // 授权/限流/超时/网络错误：留 pending，下次重试
            when (resp.code) {
                "UNAUTHORIZED", "NETWORK_ERROR", "TIMEOUT", "RATE_LIMITED", "SERVER_BUSY" -> {
                    FLog.w("AI 纪要暂时无法生成 recordId=$recordId code=${resp.code}，保留待生成")
                }
                "AI_INPUT_TOO_SHORT" -> {
                    repo.updateAi(recordId, aiStatus = STATUS_SKIPPED)
                }
                else -> {
                    repo.updateAi(recordId, aiStatus = STATUS_FAILED)
                }
            }
            return
        }
        val body = resp.body
        // A missing or blank title is stored as null rather than as an empty string.
        val title = body.optString("title", "").trim()
        if (tooShort) {
            // 短会话：只写标题，其余 skip
            repo.updateAi(
                recordId,
                title = if (title.isBlank()) null else title,
                aiStatus = STATUS_SKIPPED,
            )
            return
        }
        val summary = body.optString("summary", "")
        val payload = buildAiJson(body)
        repo.updateAi(
            recordId,
            if (title.isBlank()) null else title,
            summary,
            payload,
            STATUS_DONE,
        )
        FLog.d("AI 纪要补生成完成 recordId=$recordId")
    }

    private fun postInsights(
        context: Context,
        recordId: Long,
        durationMs: Long,
        language: String,
        lines: List<Line>,
    ): AccountApi.Result {
        // Each line becomes one object: a null translation is sent as an empty string, speaker is
        // included only when present, and speakerLabel always carries the line's effective label.
        val arr = JSONArray()
        for (line in lines) {
            val o = JSONObject()
            o.put("seq", line.seq)
            o.put("origin", line.origin)
            o.put("translated", line.translated ?: "")
            o.put("status", line.status)
            o.put("startMs", line.startMs)
            o.put("endMs", line.endMs)
            line.speaker?.let { o.put("speaker", it) }
            o.put("speakerLabel", line.effectiveSpeakerLabel())
            arr.put(o)
        }
        val payload = JSONObject().apply {
            put("lines", arr)
            put("durationMs", durationMs)
            put("language", language)
            // The record id is sent as a string, not a number.
            put("recordingId", recordId.toString())
        }
        val api = AccountApi(context)
        return api.postAsUserJson("/api/ai/insights", payload)
    }

    /**
     * 从响应 body 中挑出已知字段（跳过缺失或 null 的），重新打包成 JSON 字符串。
     */
    private fun buildAiJson(body: JSONObject): String {
        val out = JSONObject()
        // Only these keys are copied, so any other response field is dropped from the stored
        // payload.
        val keys = arrayOf(
            "title", "summary", "chapters", "notes", "key_points",
            "action_items", "mind_map", "model",
            "promptTokens", "completionTokens", "latencyMs",
        )
        for (k in keys) {
            // has() alone would let a JSON null through; the isNull check also excludes it, so
            // absent and null keys are both omitted.
            if (body.has(k) && !body.isNull(k)) {
                out.put(k, body.get(k))
            }
        }
        return out.toString()
    }
}
