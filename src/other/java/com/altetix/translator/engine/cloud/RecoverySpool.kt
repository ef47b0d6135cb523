/*
 * Keeps a crash-durable, per-session disk journal of captured 16-bit PCM audio and the realtime
 * transcript lines received for it, so that audio the live stream never confirmed can later be
 * resubmitted as recovery jobs. append writes audio into rolling capture files, and journalFinal
 * and journalTranslation record lines. checkpoint advances the confirmed sample and deletes
 * capture files that are fully confirmed. freeze cuts unconfirmed audio into .job descriptors with
 * .job.pcm copies, and queueRealtimeResults turns checkpointed stream ranges into local jobs with
 * a ready .result. Every write goes through atomicWrite and save rewrites the counters in
 * session.properties, so open resumes from the last durable state.
 */
package com.altetix.translator.engine.cloud

import com.altetix.translator.engine.Json
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID

/**
 * The primary constructor reuses a directory and its loaded metadata; the property initializers
 * and init below rebuild the capture state from the files found there.
 */
class RecoverySpool private constructor(
    val directory: File,
    private val meta: Properties,
) {
    /**
     * A queued recovery range with start and end in milliseconds read from its descriptor; for
     * local jobs made by queueRealtimeResults no pcm file is ever written.
     */
    data class Job(val segmentId: String, val startMs: Long, val endMs: Long, val pcmFile: File)

    /**
     * Starts a new session in a fresh random subdirectory of root; nothing reaches disk until init
     * calls save.
     */
    constructor(
        root: File,
        sessionId: String,
        sourceLang: String,
        targetLang: String,
        translationMode: String,
        captureStartMs: Long = 0,
    ) : this(File(root, UUID.randomUUID().toString()), Properties().apply {
        setProperty("sessionId", sessionId); setProperty("sourceLang", sourceLang)
        setProperty("targetLang", targetLang); setProperty("translationMode", translationMode)
        setProperty("captureStartMs", captureStartMs.toString())
        setProperty("createdAtMs", System.currentTimeMillis().toString())
    })

    /**
     * Metadata is read from meta on every access; numeric and flag keys fall back to 0, false or
     * an empty owner when absent.
     */
    val sessionId: String get() = meta.getProperty("sessionId")
    val sourceLang: String get() = meta.getProperty("sourceLang")
    val targetLang: String get() = meta.getProperty("targetLang")
    val translationMode: String get() = meta.getProperty("translationMode")
    val captureStartMs: Long get() = meta.getProperty("captureStartMs", "0").toLong()
    val createdAtMs: Long get() = meta.getProperty("createdAtMs", "0").toLong()
    val recordId: Long get() = meta.getProperty("recordId", "0").toLong()
    val ownerId: String get() = meta.getProperty("ownerId", "")
    val stopped: Boolean get() = meta.getProperty("stopped", "false") == "true"
    val subtitleRecoveryCancelled: Boolean
        get() = meta.getProperty("subtitleRecoveryCancelled", "false") == "true"
    @Synchronized fun cancelSubtitles() { meta.setProperty("subtitleRecoveryCancelled", "true"); save() }
    val drained: Boolean get() = meta.getProperty("drained", "false") == "true"
    @Synchronized fun markStopped() { meta.setProperty("stopped", "true"); save() }
    @Synchronized fun markDrained() { meta.setProperty("drained", "true"); save() }

    @Synchronized
    fun cleanupDrained() {
        // Only a stopped, drained session with a bound record may be emptied; every file except
        // session.properties is deleted, so flags and counters survive while audio, journals and
        // jobs go.
        check(drained && stopped && recordId > 0)
        directory.listFiles().orEmpty()
            .filter { it.isFile && it.name != "session.properties" }
            .forEach { check(it.delete()) { "Cannot clean drained recovery journal" } }
        syncDirectory(directory)
    }

    @Synchronized
    fun hasPending(): Boolean {
        // Local jobs are queued first, so stream ranges that were checkpointed but not yet turned
        // into jobs count as pending.
        queueRealtimeResults()
        return jobs().isNotEmpty() || captures().isNotEmpty()
    }

    @Synchronized
    fun rememberOwner(ownerId: String) {
        require(ownerId.isNotBlank())
        // An owner may be set once; repeating the same id is accepted and any other id throws.
        check(this.ownerId.isBlank() || this.ownerId == ownerId) { "Recovery owner changed" }
        meta.setProperty("ownerId", ownerId)
        save()
    }

    @Synchronized
    fun bindRecord(recordId: Long, ownerId: String) {
        require(recordId > 0 && ownerId.isNotBlank())
        check(this.ownerId.isBlank() || this.ownerId == ownerId) { "Recovery owner changed" }
        meta.setProperty("recordId", recordId.toString())
        meta.setProperty("ownerId", ownerId)
        save()
        // Once a record is bound, checkpointed stream ranges are turned into local jobs right
        // away.
        queueRealtimeResults()
    }

    /**
     * nextSample is the end of captured audio, completedSample the point confirmed by realtime
     * results and liveStartSample the start of audio held by the live stream; all three count
     * samples and are persisted by save.
     */
    private var nextSample: Long = meta.getProperty("nextSample", "0").toLong()
    private var completedSample: Long = meta.getProperty("completedSample", "0").toLong()
    private var liveStartSample: Long = meta.getProperty("liveStartSample", "0").toLong()
    /**
     * These are memory only: liveRows caches active-stream rows that end after the confirmed
     * point, and resultIndexComplete turns false once that cache overflows, which blocks
     * checkpoints until beginStream or freeze resets it.
     */
    private var activeStream = ""
    private val liveRows = LinkedHashMap<File, Properties>()
    private var resultIndexComplete = true
    /**
     * Capture files are named by their first sample, so sorting by captureStart orders them along
     * the timeline.
     */
    private val captureFiles = directory.listFiles().orEmpty()
        .filter { it.name.startsWith("capture-") && it.name.endsWith(".pcm") }
        .sortedBy(::captureStart)
        .toMutableList()
    @Synchronized fun captureMs(): Long = millis(nextSample)
    @Synchronized fun captureSamples(): Long = nextSample
    @Synchronized fun liveSample(): Long = liveStartSample
    @Synchronized fun close() { closeCapture() }

    init {
        check(directory.isDirectory || directory.mkdirs()) { "Cannot create recovery spool" }
        for (capture in captures()) {
            // A crash mid-write can leave half a sample; an odd length is cut back to whole 2-byte
            // samples so the sample arithmetic stays aligned.
            if (capture.length() % 2L != 0L) RandomAccessFile(capture, "rw").use {
                it.setLength(it.length() / 2L * 2L)
                it.fd.sync()
            }
            // nextSample becomes the furthest capture end, e.g. capture-480000.pcm of 200000 bytes
            // gives 580000.
            nextSample = maxOf(nextSample, captureStart(capture) + capture.length() / 2L)
        }
        save()
        // A leftover freezeCutoff means a freeze was interrupted; rerunning it with the same
        // cutoff skips ranges whose descriptor exists and tails that already start at the cutoff.
        meta.getProperty("freezeCutoff")?.toLongOrNull()?.let { freeze(it) }
    }

    @Synchronized
    fun beginStream(streamId: String, startMs: Long) {
        // A stream must start exactly at the live start time; startMs is also its first
        // completedMs, so nothing is confirmed until a checkpoint.
        require(streamId.isNotBlank() && startMs == millis(liveStartSample))
        val row = Properties().apply {
            setProperty("streamId", streamId)
            setProperty("startMs", startMs.toString())
            setProperty("completedMs", startMs.toString())
        }
        writeProperties(streamFile(streamId), row)
        activeStream = streamId
        liveRows.clear()
        resultIndexComplete = true
    }

    @Synchronized
    fun journalFinal(streamId: String, line: ServerMessage.Final) {
        val file = lineFile(streamId, line.lineId)
        // Merging onto the cached or journaled row keeps a translation already stored by
        // journalTranslation when the final line arrives, and the reverse.
        val row = Properties(); row.putAll(liveRows[file] ?: readProperties(file))
        row.setProperty("streamId", streamId); row.setProperty("id", line.lineId)
        row.setProperty("origin", line.text)
        if (line.translated.isNotBlank()) row.setProperty("translated", line.translated)
        row.setProperty("startMs", line.startMs.toString()); row.setProperty("endMs", line.endMs.toString())
        // Blank languages fall back to the session's; in two_way mode a line in the target
        // language is taken as translated into the source, e.g. source en, target zh and a zh line
        // give targetLang en.
        row.setProperty("sourceLang", line.language.ifBlank { sourceLang })
        row.setProperty("targetLang", line.translatedLang.ifBlank {
            if (translationMode == "two_way" && line.language == targetLang) sourceLang else targetLang
        })
        row.setProperty("speaker", line.speaker?.toString().orEmpty())
        row.setProperty("speakerLabel", line.speakerLabel)
        line.sentenceEnd?.let { row.setProperty("sentenceEnd", it.toString()) }
        writeProperties(file, row); indexResult(file, row)
    }

    @Synchronized
    fun journalTranslation(streamId: String, lineId: String, text: String) {
        val file = lineFile(streamId, lineId)
        val row = Properties(); row.putAll(liveRows[file] ?: readProperties(file))
        row.setProperty("translated", text)
        writeProperties(file, row); indexResult(file, row)
    }

    @Synchronized
    @Throws(IOException::class)
    fun append(pcm: ByteArray, length: Int) {
        var offset = 0
        // Clamps length to the buffer and clears the low bit so only whole samples are written,
        // e.g. length 7 becomes 6.
        val safeLength = length.coerceAtMost(pcm.size).coerceAtLeast(0) and -2
        while (offset < safeLength) {
            // The newest capture is filled up to MAX_BYTES, then a file named by the next sample
            // starts, so each file covers one contiguous sample range.
            val file = captures().lastOrNull()
                ?.takeIf { it.length() < MAX_BYTES } ?: File(directory, "capture-$nextSample.pcm")
            val created = !file.exists()
            val chunk = minOf(safeLength - offset, (MAX_BYTES - file.length()).toInt())
            if (outputFile != file) {
                closeCapture()
                captureOutput = FileOutputStream(file, true)
                outputFile = file
            }
            val output = captureOutput!!
            output.write(pcm, offset, chunk)
            // Each chunk is synced before nextSample advances, and a newly created file is also
            // made durable in the directory.
            output.fd.sync()
            if (created) captureFiles += file
            if (created) syncDirectory(directory)
            val samples = chunk / 2L
            nextSample += samples
            offset += chunk
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun read(sample: Long, maxSamples: Int): ByteArray {
        // Only audio from liveStartSample up to nextSample is served, and one call never crosses a
        // file boundary: with capture-0.pcm holding 480000 samples, read(479990, 100) returns 10
        // samples, or 20 bytes.
        if (sample < liveStartSample || sample >= nextSample) return ByteArray(0)
        val file = captures().firstOrNull {
            sample in captureStart(it) until captureStart(it) + it.length() / 2L
        } ?: return ByteArray(0)
        return RandomAccessFile(file, "r").use { input ->
            input.seek((sample - captureStart(file)) * 2L)
            val maxBytes = minOf(maxSamples.toLong(), (input.length() - input.filePointer) / 2L).toInt() * 2
            ByteArray(maxBytes).also(input::readFully)
        }
    }

    @Synchronized
    fun checkpoint(completedMs: Long, streamId: String = "") {
        if (streamId.isBlank()) return
        if (streamId != activeStream || !resultIndexComplete) return
        // Sixteen samples per millisecond, e.g. completedMs 2500 after capture start gives sample
        // 40000; it must lie within captured audio, at or after the live start and past the
        // previous checkpoint.
        val completed = (completedMs - captureStartMs).coerceAtLeast(0) * 16L
        if (completed > nextSample) return
        if (completed < liveStartSample || completed <= completedSample) return
        if (streamId.isNotBlank()) {
            val stream = streamFile(streamId)
            check(stream.exists()) { "Missing durable realtime stream journal" }
            // liveRows only holds rows ending after the last checkpoint, so only those lines are
            // checked here.
            val rows = liveRows.values.filter {
                it.getProperty("streamId") == streamId && it.getProperty("origin", "").isNotBlank() &&
                    it.getProperty("endMs", Long.MAX_VALUE.toString()).toLong() <= completedMs
            }
            // A line must end exactly at completedMs, so a checkpoint always lands on a line
            // boundary.
            if (rows.none { it.getProperty("endMs").toLong() == completedMs }) return
            // Wait until every line that needs a translation has one.
            if (rows.any { it.getProperty("translated", "").isBlank() && it.getProperty("sourceLang", "") != it.getProperty("targetLang", "") }) return
            // The stream journal is updated before completedSample is saved; queueRealtimeResults
            // later reads completedMs from it to build the local job.
            val row = readProperties(stream); row.setProperty("completedMs", completedMs.toString())
            writeProperties(stream, row)
        }
        completedSample = completed; save()
        liveRows.entries.removeAll { it.value.getProperty("endMs", Long.MAX_VALUE.toString()).toLong() <= completedMs }
        // Captures ending at or before the confirmed sample are deleted, and the open stream is
        // closed first if it points at one.
        captures().filter { captureStart(it) + it.length() / 2L <= completed }.forEach { file ->
            if (outputFile == file) closeCapture()
            check(file.delete()) { "Cannot retire completed capture" }
            captureFiles -= file
        }
    }

    @Synchronized
    fun freeze(endSample: Long = nextSample): Long {
        // The cutoff is clamped into the live range and saved before any file changes, so init can
        // rerun an interrupted freeze.
        val cutoff = endSample.coerceIn(liveStartSample, nextSample)
        closeCapture()
        queueRealtimeResults()
        meta.setProperty("freezeCutoff", cutoff.toString()); save()
        for (capture in captures()) {
            val start = captureStart(capture)
            // Confirmed audio is not queued again; e.g. capture 0..480000, completedSample 160000
            // and cutoff 320000 give job samples 160000..320000 and a tail capture-320000.pcm.
            val jobStart = maxOf(start, completedSample, liveStartSample)
            if (start < cutoff) {
                val end = start + capture.length() / 2L
                val frozenEnd = minOf(end, cutoff)
                if (frozenEnd > jobStart) {
                    val name = "${directory.name}-$jobStart-$frozenEnd"
                    val pcm = File(directory, "$name.job.pcm"); val descriptor = File(directory, "$name.job")
                    // The pcm is written before its descriptor, so jobs() only lists ranges whose
                    // audio is complete, and an existing descriptor marks a range already cut.
                    if (!descriptor.exists()) {
                        val bytes = RandomAccessFile(capture, "r").use {
                            it.seek((jobStart - start) * 2L)
                            ByteArray(((frozenEnd - jobStart) * 2L).toInt()).also(it::readFully)
                        }
                        atomicWrite(pcm, bytes)
                        // The descriptor holds start and end in milliseconds, which jobs() reads
                        // back as Job.startMs and endMs.
                        atomicWrite(descriptor, "${millis(jobStart)}\n${millis(frozenEnd)}\n".toByteArray())
                    }
                }
                if (end > cutoff) {
                    val tail = RandomAccessFile(capture, "r").use {
                        it.seek((cutoff - start) * 2L)
                        ByteArray(((end - cutoff) * 2L).toInt()).also(it::readFully)
                    }
                    val destination = File(directory, "capture-$cutoff.pcm")
                    atomicWrite(destination, tail)
                    if (destination !in captureFiles) captureFiles += destination
                }
                // The job and the tail are written before the source capture is removed.
                check(capture.delete()) { "Cannot freeze captured audio" }; captureFiles -= capture
            }
        }
        if (captureFiles.size > 1) captureFiles.sortBy(::captureStart)
        // Everything before the cutoff now belongs to jobs, and live streaming must restart with
        // beginStream at the cutoff time.
        liveStartSample = cutoff; completedSample = maxOf(completedSample, cutoff)
        activeStream = ""
        liveRows.clear()
        resultIndexComplete = true
        meta.remove("freezeCutoff"); save()
        return cutoff
    }

    /**
     * Lists every .job descriptor from freeze and queueRealtimeResults by start time; the name
     * minus .job is the segment id used for markers.
     */
    @Synchronized fun jobs(): List<Job> = directory.listFiles().orEmpty().filter { it.name.endsWith(".job") }.map {
        val lines = it.readLines(); val id = it.name.removeSuffix(".job")
        Job(id, lines[0].toLong(), lines[1].toLong(), File(directory, "$id.job.pcm"))
    }.sortedBy { it.startMs }

    /**
     * Each processing state is a separate marker file named segmentId plus a suffix, and complete
     * removes them all.
     */
    @Synchronized fun markPersisted(job: Job) { atomicWrite(marker(job, "persisted"), byteArrayOf(1)) }
    @Synchronized fun isPersisted(job: Job) = marker(job, "persisted").exists()
    @Synchronized fun forgetPersisted(job: Job) { marker(job, "persisted").delete() }
    @Synchronized fun markUncertain(job: Job) { atomicWrite(marker(job, "uncertain"), byteArrayOf(1)) }
    @Synchronized fun isUncertain(job: Job) = marker(job, "uncertain").exists()
    @Synchronized fun forgetUncertain(job: Job) { marker(job, "uncertain").delete() }
    @Synchronized fun storeResult(job: Job, json: String) { atomicWrite(marker(job, "result"), json.toByteArray(Charsets.UTF_8)) }
    @Synchronized fun result(job: Job): String? = marker(job, "result").takeIf(File::exists)?.readText()
    @Synchronized fun isQueued(job: Job) = File(directory, "${job.segmentId}.job").exists()

    @Synchronized
    fun queueRealtimeResults() {
        // Rows come from the .live files on disk, not from liveRows, so lines already dropped from
        // the cache are included.
        val rows = directory.listFiles().orEmpty().filter { it.name.endsWith(".live") }.map(::readProperties)
        directory.listFiles().orEmpty().filter { it.name.endsWith(".stream") }.forEach stream@{ stream ->
            val row = readProperties(stream)
            val streamId = row.getProperty("streamId")
            val prefix = "local-${stream.name.removeSuffix(".stream")}-"
            // A range already queued or applied for this stream is not queued again: the next job
            // starts where the last one ended.
            val start = directory.listFiles().orEmpty().map { it.name }
                .filter { it.startsWith(prefix) && (it.endsWith(".job") || it.endsWith(".applied")) }
                .maxOfOrNull { it.substringBeforeLast('.').substringAfterLast('-').toLong() }
                ?: row.getProperty("startMs").toLong()
            val end = row.getProperty("completedMs").toLong()
            if (end <= start) return@stream
            // The id spans the range checkpointed since the last job, so a later checkpoint yields
            // a new id from the previous end to the new end.
            val id = "$prefix$start-$end"
            if (File(directory, "$id.applied").exists()) return@stream
            val descriptor = File(directory, "$id.job")
            if (descriptor.exists()) return@stream
            val lines = rows.filter {
                it.getProperty("streamId") == streamId && it.getProperty("origin", "").isNotBlank() &&
                    it.getProperty("endMs", Long.MAX_VALUE.toString()).toLong() in (start + 1)..end
            }.sortedBy { it.getProperty("startMs").toLong() }.joinToString(",") { lineJson(it) }
            // The result is written before the descriptor, so a listed local job always has its
            // result in place.
            atomicWrite(File(directory, "$id.result"), """{"ok":true,"stage":"completed","lines":[$lines]}""".toByteArray(Charsets.UTF_8))
            atomicWrite(descriptor, "$start\n$end\n".toByteArray(Charsets.UTF_8))
        }
    }
    @Synchronized fun complete(job: Job) {
        val descriptor = File(directory, "${job.segmentId}.job"); if (!descriptor.exists()) return
        // Applied is marked before the descriptor goes, so queueRealtimeResults will not queue
        // this local range again; a second call finds no descriptor and does nothing.
        atomicWrite(marker(job, "applied"), byteArrayOf(1))
        check(descriptor.delete()) { "Cannot complete recovery job" }; syncDirectory(directory)
        job.pcmFile.delete(); marker(job, "persisted").delete()
        marker(job, "result").delete(); marker(job, "uncertain").delete()
    }
    private fun marker(job: Job, suffix: String) = File(directory, "${job.segmentId}.$suffix")
    /**
     * Journals are named by a SHA-256 of their ids, so any id characters give a 64-hex-digit file
     * name.
     */
    private fun streamFile(streamId: String) = File(directory, "${digest(streamId)}.stream")
    private fun lineFile(streamId: String, lineId: String) = File(directory, "${digest("$streamId\n$lineId")}.live")
    private fun readProperties(file: File): Properties = Properties().also { properties ->
        if (file.exists()) file.inputStream().use(properties::load)
    }
    private fun writeProperties(file: File, properties: Properties) =
        atomicWrite(file, ByteArrayOutputStream().also { properties.store(it, null) }.toByteArray())

    /**
     * Builds one line object by hand: text fields are escaped, startMs and endMs are inserted as
     * stored, speaker is kept only as an integer and sentenceEnd only as true or false, otherwise
     * null.
     */
    internal fun lineJson(row: Properties): String {
        fun field(name: String) = "\"$name\":\"${Json.esc(row.getProperty(name, ""))}\""
        val strings = listOf("id", "origin", "translated", "sourceLang", "targetLang", "speakerLabel")
            .joinToString(",", transform = ::field)
        val speaker = row.getProperty("speaker", "").toIntOrNull()?.toString() ?: "null"
        val sentenceEnd = row.getProperty("sentenceEnd")?.takeIf { it == "true" || it == "false" } ?: "null"
        return "{$strings,\"startMs\":${row.getProperty("startMs")},\"endMs\":${row.getProperty("endMs")}," +
            "\"speaker\":$speaker,\"sentenceEnd\":$sentenceEnd}"
    }

    private var captureOutput: FileOutputStream? = null
    private var outputFile: File? = null
    /**
     * Integer division, e.g. sample 40015 maps to captureStartMs + 2500.
     */
    private fun millis(sample: Long) = captureStartMs + sample / 16L
    private fun captureStart(file: File) = file.name.removePrefix("capture-").removeSuffix(".pcm").toLong()
    /**
     * Returns a copy so callers can delete files and remove them from captureFiles while
     * iterating.
     */
    private fun captures(): List<File> = captureFiles.toList()
    private fun closeCapture() { captureOutput?.close(); captureOutput = null; outputFile = null }
    private fun indexResult(file: File, row: Properties) {
        if (row.getProperty("streamId") != activeStream) return
        val endMs = row.getProperty("endMs", "0").toLong()
        if (endMs <= millis(completedSample)) return
        // At most 1024 distinct rows are cached; past that the row is dropped and checkpoints stop
        // until the index is reset.
        if (file !in liveRows && liveRows.size >= 1024) { resultIndexComplete = false; return }
        liveRows[file] = row
    }
    private fun save() {
        meta.setProperty("nextSample", nextSample.toString())
        meta.setProperty("completedSample", completedSample.toString())
        meta.setProperty("liveStartSample", liveStartSample.toString())
        atomicWrite(File(directory, "session.properties"), ByteArrayOutputStream().also { meta.store(it, null) }.toByteArray())
    }

    companion object {
        /**
         * At 2 bytes a sample and 16 samples per ms, one capture file holds 480000 samples, or
         * 30000 ms of audio.
         */
        private const val MAX_BYTES = 960_000L
        /**
         * Reopens a session from its session.properties, and a missing file throws; init then
         * trims captures and finishes any interrupted freeze.
         */
        @Throws(IOException::class)
        fun open(directory: File): RecoverySpool =
            Properties().also { p -> File(directory, "session.properties").inputStream().use(p::load) }
                .let { RecoverySpool(directory, it) }
        /**
         * Returns a hex SHA-256 key, so neither the raw token nor the owner id appears in it.
         */
        fun scope(baseUrl: String, token: String, ownerId: String = ""): String {
            val server = ServerUrls.normalizeHttpBase(baseUrl).orEmpty()
            // With an owner id the scope is keyed by server and owner, otherwise by server and token.
            return if (ownerId.isNotBlank()) "owner-${digest("$server\nowner:$ownerId")}"
            else digest("$server\n$token")
        }
        private fun digest(value: String) = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        /**
         * Writes a sibling .tmp, syncs it, then atomically renames it over the target and syncs
         * the directory, so readers see either the old content or the whole new content.
         */
        private fun atomicWrite(file: File, bytes: ByteArray) {
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.outputStream().use { it.write(bytes); it.fd.sync() }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            syncDirectory(file.parentFile!!)
        }
        /**
         * Forcing the directory channel makes created, renamed and deleted entries durable.
         */
        private fun syncDirectory(directory: File) {
            // Directory sync is skipped on Windows.
            if (File.separatorChar == '\\') return
            FileChannel.open(directory.toPath(), StandardOpenOption.READ)
                .use { it.force(true) }
        }
    }
}
