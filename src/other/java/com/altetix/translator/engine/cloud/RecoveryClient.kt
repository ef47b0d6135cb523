/*
 * Recovers subtitles for audio segments held in a local spool by uploading each segment's PCM data
 * to a server, or polling the server for it, one segment at a time per client. Each client runs
 * pump, its HTTP callbacks (through dispatch) and finished on its own single-threaded scheduler.
 * Backoff maps and the running flag therefore change only on that thread. The companion object
 * coordinates every client in the process: it keeps one shared upload slot that yields to live
 * audio, fans out acknowledgements, and detects when all spools of a record are drained. It also
 * reopens spool directories from disk and builds per-session progress summaries. Results reach
 * callers through onRecovered for spools bound to a record, or through deliverLive for spools that
 * are not.
 */
package com.altetix.translator.engine.cloud

import com.altetix.translator.engine.AsrRecoveredLine
import com.altetix.translator.engine.util.JsonLite
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.HashMap
import java.util.HashSet
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

/**
 * One client serves one spool directory; a bound spool (recordId > 0) delivers through the global
 * onRecovered hook, an unbound one through deliverLive.
 */
class RecoveryClient(
    val spool: RecoverySpool,
    private val baseUrl: String,
    token: String,
    credentialsValid: () -> Boolean = { true },
    private val deliverLive: ((Long, Long, List<AsrRecoveredLine>) -> Unit)? = null,
    private val http: OkHttpClient = HTTP,
) {
    // Replaced as a whole object on refresh, so a response can tell by identity whether the
    // credentials changed while its call was in flight.
    data class Authorization(val token: String, val valid: () -> Boolean)

    @Volatile
    private var authorization = Authorization(token, credentialsValid)
    // Owner captured at construction; if the spool later reports another owner, authorized() turns
    // false unless this captured value was blank.
    private val originalOwner = spool.ownerId
    // A daemon thread, so pending recovery never keeps the process alive; serialising all work
    // here is why the HashMaps below need no lock.
    private val scheduler = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "asr-http-recovery").apply { isDaemon = true }
    }
    // Set while one job is in flight; pump will not start a second job until finished clears it.
    @Volatile
    private var running = false
    private var wake: ScheduledFuture<*>? = null
    // While set, pump does nothing and finished schedules no wake-up; only retryNow and
    // refreshAuthorization clear it.
    @Volatile
    private var blocked = false
    @Volatile
    private var subtitlesCancelled = spool.subtitleRecoveryCancelled
    @Volatile
    private var lastFailure: String? = null
    // Consecutive failures per segment id, capped at 30, used to pick the backoff delay.
    private val attempts = HashMap<String, Int>()
    // Monotonic milliseconds before which a segment is skipped; a segment with no entry is due at
    // once.
    private val due = HashMap<String, Long>()
    // Segments already handed to deliverLive, so that replaying a stored result never shows the
    // same lines twice.
    private val liveDelivered = HashSet<String>()

    // putIfAbsent keeps the first client for a directory; a later client for the same canonical
    // path works but is not reachable through the companion.
    init { clients.putIfAbsent(spool.directory.canonicalPath, this) }

    // Example: captured owner "a", spool now reporting owner "b" gives false, even with a valid
    // token.
    fun authorized(): Boolean = authorization.valid() &&
        (originalOwner.isBlank() || originalOwner == spool.ownerId)

    // A new token clears backoff so every segment is tried at once; the same token only unblocks.
    // runCatching drops the task if the scheduler is already shut down.
    private fun refreshAuthorization(token: String, valid: () -> Boolean) {
        val tokenChanged = authorization.token != token
        authorization = Authorization(token, valid)
        runCatching {
            scheduler.execute {
                blocked = false
                if (tokenChanged) {
                    attempts.clear()
                    due.clear()
                }
                pump()
            }
        }
    }

    // The flag is set at once so pump and deliver stop immediately; the spool update and wake-up
    // cancellation run on the scheduler thread.
    fun cancelSubtitles() {
        subtitlesCancelled = true
        dispatch {
            spool.cancelSubtitles()
            wake?.cancel(false)
        }
    }

    fun kick() {
        runCatching { scheduler.execute { pump() } }
    }

    // Clears only due times, not attempts, so a new failure continues from the same backoff step.
    fun retryNow() {
        dispatch {
            if (!authorized()) return@dispatch
            blocked = false
            lastFailure = null
            due.clear()
            pump()
        }
    }

    // Does not cancel a call in flight; the message makes progressFor report this spool as failed.
    fun suspendForAuthorization() {
        blocked = true
        lastFailure = "请恢复当前账户授权后重试"
    }

    // Only record-bound spools are acknowledged, and only when a stored result with stage
    // "completed" exists for the job whose start and end match exactly.
    fun acknowledge(startMs: Long, endMs: Long) {
        if (!authorized() || spool.recordId <= 0L) return
        val job = spool.jobs().firstOrNull { it.startMs == startMs && it.endMs == endMs } ?: return
        val raw = spool.result(job) ?: return
        val result = parseResult(raw)
        if (result?.stage != "completed") return
        spool.complete(job)
        kick()
    }

    // Picks the first job whose due time has passed; every exit either starts a job or arranges
    // the next wake-up.
    private fun pump() {
        if (running || blocked || subtitlesCancelled || spool.subtitleRecoveryCancelled) return
        if (!authorized()) { suspendForAuthorization(); return }
        // A spool that cannot be read is retried after one second.
        val jobs = try { spool.jobs() } catch (_: Exception) {
            schedule(1_000)
            return
        }
        // Uses the monotonic clock, so changes to the wall clock cannot shorten or stretch
        // backoff; due holds values on the same scale.
        val now = System.nanoTime() / 1_000_000
        val job = jobs.firstOrNull { (due[it.segmentId] ?: 0L) <= now }
        if (job == null) {
            // Sleeps until the earliest due job, at least 100 ms. Example: earliest due 350 ms
            // ahead waits 350 ms; 40 ms ahead waits 100 ms.
            if (jobs.isNotEmpty()) schedule((jobs.minOfOrNull { due[it.segmentId] ?: now }!! - now).coerceAtLeast(100))
            else if (runCatching { notifyDrained(spool.recordId, spool.ownerId) }.isFailure) schedule(1_000)
            return
        }
        // Set before the try so that every branch below must end in finished, or in the manual
        // reset at the upload-slot refusal.
        running = true
        var upload: Call? = null
        try {
            // A result stored earlier is replayed without network traffic; it counts as success
            // only once the spool no longer queues the job.
            spool.result(job)?.let { saved ->
                val result = parseResult(saved) ?: throw IOException("Invalid saved recovery result")
                deliver(job, result)
                finished(job, !spool.isQueued(job))
                return
            }
            // A URL that cannot be built becomes an exception and is handled as a failed attempt.
            val url = ServerUrls.recoveryUrl(baseUrl, spool.sessionId, job.segmentId, job.startMs, spool.sourceLang, spool.targetLang, spool.translationMode)
                ?: throw IOException("Invalid recovery URL")
            // Segments the server may already hold are polled instead of uploaded again.
            val polling = spool.isPersisted(job) || spool.isUncertain(job)
            // Snapshot taken so the token sent and the identity checked in the response belong to
            // the same authorization.
            val auth = authorization
            if (!auth.valid()) { blocked = true; finished(job, false); return }
            val builder = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer ${auth.token}")
                .header("X-Yiyi-Android-Version", "40")
            // Polling asks with GET; otherwise the PCM file is sent as the POST body.
            if (polling) builder.get()
            else builder.post(job.pcmFile.asRequestBody("application/octet-stream".toMediaType()))
            val call = http.newCall(builder.build())
            // Only uploads take the process-wide slot; polls may run alongside another client's
            // upload.
            if (!polling) {
                upload = call
                // Slot busy or live audio recent: retry in 250 ms without counting a failure, so
                // running is reset here because finished is not called.
                if (!acquireUpload(call)) {
                    upload = null
                    running = false
                    schedule(250)
                    return
                }
                // Marking the segment uncertain before sending means a lost response leads to a
                // poll next time, not a second upload.
                val marked = runCatching { spool.markUncertain(job) }.isSuccess
                if (!marked) {
                    releaseUpload(call)
                    upload = null
                }
                // Upload timeout grows with the audio size: one second per KiB plus 30, at least 120 seconds.
                val timeoutMs = ((job.pcmFile.length() + 1023) / 1024 + 30).coerceAtLeast(120)
                // If marking failed, the slot is already released and upload is null, so the outer
                // catch does not release it twice.
                val timed = marked && runCatching {
                    call.timeout().timeout(timeoutMs, TimeUnit.SECONDS)
                }.isSuccess
                if (!timed) throw IOException("Upload preparation failed")
            }
            // Callbacks run on OkHttp threads; they only release the slot there and hand all other
            // work back to the scheduler.
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (!polling) releaseUpload(call)
                    dispatch {
                        // A cancelled call, such as one that yielded to live audio, leaves no
                        // failure message but still counts toward backoff.
                        lastFailure = if (call.isCanceled()) null else "网络恢复未完成，本地音频仍保留"
                        finished(job, false)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use {
                            val code = it.code
                            // The body is read before the slot is released, so an upload keeps the
                            // slot until its response is consumed.
                            val raw = it.body?.string().orEmpty()
                            if (!polling) releaseUpload(call)
                            dispatch {
                                try {
                                    if (subtitlesCancelled) return@dispatch finished(job, false)
                                    // If authorization was refreshed during the call, the response
                                    // is discarded even when it succeeded.
                                    if (authorization !== auth) return@dispatch finished(job, false)
                                    if (!authorized()) {
                                        blocked = true
                                        return@dispatch finished(job, false)
                                    }
                                    // Rejected credentials block the whole client rather than
                                    // backing off this one segment.
                                    if (code == 401 || code == 403 || code == 402) {
                                        suspendForAuthorization()
                                        return@dispatch finished(job, false)
                                    }
                                    // A 404 while polling means the server holds nothing for the
                                    // segment, so both flags are cleared and the next attempt
                                    // uploads again, without a failure message.
                                    if (code == 404 && polling) {
                                        spool.forgetPersisted(job)
                                        spool.forgetUncertain(job)
                                    }
                                    // A "persisted" stage marks the segment as held by the server
                                    // but ends in finished(false), so the segment is polled again
                                    // after backoff.
                                    val result = if (code in 200..299) parseResult(raw) else null
                                    lastFailure = if (result == null && !(code == 404 && polling)) "字幕恢复请求失败，可重试" else null
                                    if (result != null) {
                                        spool.markPersisted(job)
                                        if (result.stage == "completed") {
                                            // The result is stored before delivery, so if delivery
                                            // throws, a later pump replays it from disk.
                                            spool.storeResult(job, raw)
                                            deliver(job, result)
                                            return@dispatch finished(job, !spool.isQueued(job))
                                        }
                                    }
                                    finished(job, false)
                                } catch (_: Exception) {
                                    lastFailure = "本地恢复结果尚未保存，可重试"
                                    finished(job, false)
                                }
                            }
                        }
                    } catch (_: Exception) {
                        if (!polling) releaseUpload(call)
                        dispatch { finished(job, false) }
                    }
                }
            })
        } catch (_: Exception) {
            upload?.let { releaseUpload(it) }
            lastFailure = "本地恢复任务未完成，可重试"
            finished(job, false)
        }
    }

    // Tasks sent after notifyDrained shut the scheduler down are silently dropped.
    private fun dispatch(action: () -> Unit) {
        runCatching { scheduler.execute(action) }
    }

    // Throws when credentials changed or no consumer is installed, so the caller records a failure
    // and keeps the job queued.
    private fun deliver(job: RecoverySpool.Job, result: Result) {
        if (subtitlesCancelled || spool.subtitleRecoveryCancelled) return
        if (!authorized()) error("Recovery credentials changed")
        if (spool.recordId > 0L) {
            onRecovered?.invoke(spool.recordId, spool.ownerId, job.startMs, job.endMs, result.lines)
                ?: throw IOException("History recovery consumer not installed")
        } else {
            if (job.segmentId in liveDelivered) return
            deliverLive?.invoke(job.startMs, job.endMs, result.lines)
                ?: throw IOException("Recovery record is not bound")
            liveDelivered.add(job.segmentId)
        }
    }

    // The delay uses the failure count before it is incremented. Example: a third consecutive
    // failure waits Backoff.delayMs(2), and attempts becomes 3.
    private fun finished(job: RecoverySpool.Job, success: Boolean) {
        running = false
        if (success) {
            lastFailure = null
            attempts.remove(job.segmentId)
            due.remove(job.segmentId)
        } else {
            val failures = attempts[job.segmentId] ?: 0
            attempts[job.segmentId] = (failures + 1).coerceAtMost(30)
            due[job.segmentId] = System.nanoTime() / 1_000_000 + Backoff.delayMs(failures)
        }
        // Success pumps again immediately; failure re-pumps after 100 ms, so other due segments go
        // first while this one waits.
        if (!blocked && !subtitlesCancelled) schedule(if (success) 0 else 100)
    }

    // Cancelling the previous wake-up keeps at most one pending timer per client.
    private fun schedule(delay: Long) {
        if (scheduler.isShutdown) return
        wake?.cancel(false)
        wake = scheduler.schedule({ pump() }, delay, TimeUnit.MILLISECONDS)
    }

    // Stage "persisted" always carries an empty line list; only "completed" carries lines.
    data class Result(val stage: String, val lines: List<AsrRecoveredLine>)
    // One entry per session after progress merges that session's directories.
    data class Progress(
        val sessionId: String,
        val recordId: Long,
        val state: String,
        val completedParts: Int,
        val totalParts: Int,
        val message: String,
        val retryable: Boolean,
    )

    companion object {
        /**
         * Shared by all clients; uploads override only the call timeout, per call.
         */
        private val HTTP = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .build()
        /**
         * Keyed by canonical spool directory path.
         */
        private val clients = ConcurrentHashMap<String, RecoveryClient>()
        private val uploadLock = Any()
        /**
         * At most one recovery upload runs in the process. yieldingUpload remembers the call
         * already cancelled, so repeated liveAudio calls do not cancel it again.
         */
        @Volatile private var activeUpload: Call? = null
        @Volatile private var yieldingUpload: Call? = null
        private val liveOwners = ConcurrentHashMap<Any, Long>()
        /**
         * 1.5 seconds: live audio seen within this window blocks new uploads.
         */
        private const val LIVE_PRIORITY_TTL_NS = 1_500_000_000L
        /**
         * Cancels off the caller's thread and outside uploadLock.
         */
        private val uploadControl = Executors.newSingleThreadExecutor {
            Thread(it, "asr-upload-control").apply { isDaemon = true }
        }

        /**
         * Process-wide hooks; without onRecovered, bound deliveries fail, and without
         * onRecordDrained, notifyDrained marks nothing as drained.
         */
        @Volatile var onRecovered: ((Long, String, Long, Long, List<AsrRecoveredLine>) -> Unit)? = null
        @Volatile var onRecordDrained: ((Long, String) -> Unit)? = null
        @Volatile var onUnbound: ((RecoverySpool) -> Unit)? = null
        private val drainLock = Any()

        // Live audio has priority: the running recovery upload is cancelled so it yields.
        fun liveAudio(owner: Any) {
            // Each call refreshes the owner's timestamp, extending the 1.5-second window.
            liveOwners[owner] = System.nanoTime()
            synchronized(uploadLock) {
                val call = activeUpload
                if (call != null && call != yieldingUpload) {
                    yieldingUpload = call
                    uploadControl.execute { call.cancel() }
                }
            }
        }

        /**
         * Removing the owner lets uploads resume at once instead of waiting out the window.
         */
        fun liveStopped(owner: Any) {
            liveOwners.remove(owner)
        }

        /**
         * Example: live audio 1.0 s ago refuses; 2.0 s ago allows, if no other upload holds the
         * slot.
         */
        private fun acquireUpload(call: Call): Boolean = synchronized(uploadLock) {
            val now = System.nanoTime()
            if (activeUpload != null) return false
            val liveActive = liveOwners.values.any { now - it < LIVE_PRIORITY_TTL_NS }
            if (liveActive) return false
            activeUpload = call
            true
        }

        /**
         * Clears only when the call still holds the slot, so a late release from an old call
         * cannot free a newer upload's slot.
         */
        fun releaseUpload(call: Call) {
            synchronized(uploadLock) {
                if (activeUpload === call) {
                    activeUpload = null
                    yieldingUpload = null
                }
            }
        }

        /**
         * Starts from clients bound to the record and owner, then widens to every client with the
         * same parent directory and session id, including unbound ones.
         */
        private fun recordPeers(recordId: Long, ownerId: String): List<RecoveryClient> {
            val all = clients.values.toList()
            val seeds = all.filter { it.spool.recordId == recordId && it.spool.ownerId == ownerId }
            val scopes = seeds.map {
                "${it.spool.directory.parentFile!!.canonicalPath}\n${it.spool.sessionId}"
            }.toSet()
            return all.filter { scopes.contains("${it.spool.directory.parentFile!!.canonicalPath}\n${it.spool.sessionId}") }
        }

        /**
         * Unknown record or owner counts as pending. Otherwise any peer bound differently, not
         * stopped, or still holding jobs counts as pending.
         */
        fun hasPending(recordId: Long, ownerId: String): Boolean {
            if (recordId <= 0L || ownerId.isBlank()) return true
            return recordPeers(recordId, ownerId).any { it.spool.recordId != recordId ||
                it.spool.ownerId != ownerId || !it.spool.stopped || it.spool.hasPending() }
        }

        /**
         * If every peer was already drained, it cleans up without calling the hook. Otherwise the
         * hook must exist before anything is marked. Shutting the schedulers down also stops the
         * thread that called this from pump.
         */
        private fun notifyDrained(recordId: Long, ownerId: String) {
            if (recordId <= 0L || ownerId.isBlank()) return
            synchronized(drainLock) {
                val peers = recordPeers(recordId, ownerId)
                if (peers.isEmpty()) return
                if (peers.all { it.spool.drained }) {
                    peers.forEach { it.spool.markDrained() }
                    peers.forEach { it.spool.cleanupDrained() }
                    peers.forEach {
                        clients.remove(it.spool.directory.canonicalPath, it)
                        it.scheduler.shutdownNow()
                    }
                    return
                }
                if (hasPending(recordId, ownerId)) return
                onRecordDrained?.invoke(recordId, ownerId) ?: return
                peers.forEach { it.spool.markDrained() }
                peers.forEach { it.spool.cleanupDrained() }
                peers.forEach {
                    clients.remove(it.spool.directory.canonicalPath, it)
                    it.scheduler.shutdownNow()
                }
            }
        }

        /**
         * Fans out to every registered client bound to the record and owner.
         */
        fun acknowledge(recordId: Long, ownerId: String, startMs: Long, endMs: Long) {
            clients.values.filter { it.spool.recordId == recordId && it.spool.ownerId == ownerId }
                .forEach { it.acknowledge(startMs, endMs) }
        }

        /**
         * Reopens spool directories under the scope derived from server, token and owner, and
         * resumes or refreshes a client for each.
         */
        fun resumePending(
            root: File,
            baseUrl: String,
            token: String,
            credentialsValid: () -> Boolean = { true },
            ownerId: String = "",
            sessionId: String? = null,
        ) {
            if (token.isBlank() || !credentialsValid()) return
            val scope = RecoverySpool.scope(baseUrl, token, ownerId)
            root.resolve(scope).listFiles().orEmpty().filter { it.isDirectory }.forEach { directory ->
                if (!sessionId.isNullOrBlank()) {
                    // The session comes from a live client, or else from session.properties; an
                    // unreadable file gives null, and that directory is skipped.
                    val activeSession = clients[directory.canonicalPath]?.spool?.sessionId
                        ?: runCatching {
                            Properties().also { p -> FileInputStream(File(directory, "session.properties")).use(p::load) }
                                .getProperty("sessionId")
                        }.getOrNull()
                    if (activeSession != sessionId) return@forEach
                }
                // An existing client is refreshed rather than replaced, so its in-memory backoff
                // and delivery state survive.
                clients[directory.canonicalPath]?.let { existing ->
                    if (ownerId.isNotBlank() && existing.spool.ownerId != ownerId) return@forEach
                    if (existing.spool.subtitleRecoveryCancelled) {
                        existing.cancelSubtitles()
                        return@forEach
                    }
                    // A stopped spool still without a record id is offered to onUnbound so it can
                    // be bound.
                    if (existing.spool.stopped && existing.spool.recordId <= 0L) {
                        onUnbound?.invoke(existing.spool)
                    }
                    existing.refreshAuthorization(token) {
                        credentialsValid() && (ownerId.isBlank() || existing.spool.ownerId == ownerId)
                    }
                    return@forEach
                }
                // Failure on one directory does not stop the others.
                runCatching {
                    val spool = RecoverySpool.open(directory)
                    if (ownerId.isNotBlank() && spool.ownerId != ownerId) return@runCatching
                    if (spool.drained) {
                        spool.cleanupDrained()
                        return@runCatching
                    }
                    if (spool.subtitleRecoveryCancelled) {
                        spool.cancelSubtitles()
                        return@runCatching
                    }
                    // Marked stopped before the client starts, so hasPending does not treat a
                    // resumed spool as still recording.
                    spool.freeze()
                    spool.markStopped()
                    if (spool.recordId <= 0L) onUnbound?.invoke(spool)
                    RecoveryClient(spool, baseUrl, token, {
                        credentialsValid() && (ownerId.isBlank() || spool.ownerId == ownerId)
                    }).kick()
                }
            }
        }

        /**
         * Reads the same scope as resumePending; a blank owner returns nothing.
         */
        fun progress(
            root: File,
            baseUrl: String,
            token: String,
            ownerId: String,
        ): List<Progress> {
            if (ownerId.isBlank()) return emptyList()
            val scope = RecoverySpool.scope(baseUrl, token, ownerId)
            return root.resolve(scope).listFiles().orEmpty().filter { it.isDirectory }.mapNotNull {
                runCatching { progressFor(it, ownerId) }.getOrNull()
            }.groupBy { it.sessionId }.map { (_, items) ->
                val base = items.first()
                val failed = items.firstOrNull { it.state == "failed" }
                val recovering = items.any { it.state == "recovering" }
                val bound = items.firstOrNull { it.recordId > 0L }?.recordId ?: 0L
                base.copy(
                    recordId = bound,
                    state = failed?.state ?: if (recovering) "recovering" else "pending",
                    completedParts = items.sumOf { it.completedParts },
                    totalParts = items.sumOf { it.totalParts },
                    message = failed?.message ?: if (recovering) "正在恢复字幕" else base.message,
                    retryable = failed != null || !recovering,
                )
            }
        }

        /**
         * Reads the directory itself, so it also works without a client. Example: 2 .job files and
         * 3 .applied files, one of which has a matching .job, give completed 2 and total 4.
         */
        private fun progressFor(directory: File, ownerId: String): Progress? {
            val meta = Properties().apply { FileInputStream(File(directory, "session.properties")).use(::load) }
            if (meta.getProperty("ownerId") != ownerId) return null
            if (meta.getProperty("drained") == "true") return null
            if (meta.getProperty("subtitleRecoveryCancelled") == "true") return null
            val files = directory.listFiles().orEmpty()
            val total = files.count { it.name.endsWith(".job") }
            val completed = files.count { it.name.endsWith(".applied") &&
                !File(directory, it.name.removeSuffix(".applied") + ".job").exists() }
            val hasTail = files.any { it.name.startsWith("capture-") && it.name.endsWith(".pcm") }
            // A directory with no jobs and no capture tail has nothing to show.
            if (total == 0 && !hasTail) return null
            val active = clients[directory.canonicalPath]
            val state = when {
                // Blocked or holding a failure message counts as failed, ahead of running.
                active?.blocked == true || active?.lastFailure != null -> "failed"
                active?.running == true -> "recovering"
                else -> "pending"
            }
            return Progress(
                sessionId = meta.getProperty("sessionId"),
                recordId = meta.getProperty("recordId", "0").toLong(),
                state = state,
                completedParts = completed,
                totalParts = completed + total,
                message = active?.lastFailure ?: if (state == "recovering") "正在恢复字幕" else "等待本地恢复任务",
                retryable = state != "recovering",
            )
        }

        /**
         * Resumes first so every matching directory has a client, then clears due times on each of
         * them.
         */
        fun retryPending(
            root: File, baseUrl: String, token: String, ownerId: String, sessionId: String?,
            credentialsValid: () -> Boolean,
        ) {
            resumePending(root, baseUrl, token, credentialsValid, ownerId, sessionId)
            val scope = RecoverySpool.scope(baseUrl, token, ownerId).plus(File.separator)
            clients.values
                .filter {
                    // The trailing separator keeps a sibling directory whose name merely begins
                    // with the scope name from matching.
                    it.spool.directory.canonicalPath.startsWith(
                        File(root, scope).canonicalPath + File.separator,
                    ) && it.spool.ownerId == ownerId &&
                        (sessionId.isNullOrBlank() || it.spool.sessionId == sessionId)
                }
                .forEach { it.retryNow() }
        }

        /**
         * Accepts only "ok": true with a stage; "completed" also needs a lines array. One invalid
         * line rejects the whole result, and any exception yields null.
         */
        fun parseResult(raw: String): Result? = try {
            val root = JsonLite.parseObject(raw) ?: return null
            if (root["ok"] != true) return null
            val stage = root["stage"] as? String ?: return null
            if (stage == "persisted") Result(stage, emptyList())
            else if (stage != "completed" || root["lines"] !is List<*>) null
            else Result(stage, (root["lines"] as List<*>).map { item ->
                val m = item as? Map<String, Any?> ?: return null
                val id = m["id"] as? String ?: return null
                val source = m["origin"] as? String ?: return null
                val translation = m["translated"] as? String ?: return null
                val sourceLanguage = JsonLite.string(m, "sourceLang")
                val targetLanguage = JsonLite.string(m, "targetLang")
                // A blank translation of non-blank source is accepted only when the source
                // language equals the target ignoring case, such as "en" and "EN".
                if (source.isNotBlank() && translation.isBlank() && (sourceLanguage.isNullOrBlank() ||
                        !sourceLanguage.equals(targetLanguage, true))) return null
                val start = (m["startMs"] as? Number)?.toLong() ?: return null
                val end = (m["endMs"] as? Number)?.toLong() ?: return null
                // Requires a non-blank id and 0 ≤ start ≤ end.
                if (id.isBlank() || start < 0 || end < start) return null
                AsrRecoveredLine(
                    id, source, translation,
                    start, end,
                    sourceLanguage, targetLanguage,
                    ServerMessageParser.parseSpeaker(m),
                    JsonLite.string(m, "speakerLabel"),
                    m["sentenceEnd"] as? Boolean,
                )
            })
        } catch (_: Throwable) { null }
    }
}
