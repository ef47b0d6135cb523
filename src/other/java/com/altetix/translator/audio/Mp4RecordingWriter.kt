/*
 * Encodes 16-bit PCM into AAC with MediaCodec and muxes it into an MP4 file, while also copying
 * every encoded frame into a side journal so the container can be rebuilt if it is never
 * finalized. Callers use open() once, then write() any number of times, then close(); all three
 * are synchronized on the instance. Encoded output always passes through drain(), which starts the
 * muxer on the first format change and sends each frame to both the journal and the muxer. The
 * companion keeps a process-wide set of paths being recorded so recover() leaves them alone.
 * Otherwise recover() remuxes the journal or falls back to a sibling WAV file.
 */
package com.altetix.translator.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import com.altetix.translator.util.FLog
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class Mp4RecordingWriter(
    private val file: File,
    private val sampleRate: Int = 16000,
    private val channels: Int = 1
) {
    /**
     * Reused by drain() for every output buffer it dequeues.
     */
    private val info = MediaCodec.BufferInfo()
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var journal: EncodedAudioJournal? = null
    /**
     * Muxer track index from addTrack, set on the first output format change.
     */
    private var track = -1
    /**
     * True between muxer.start() and muxer.stop(); release() checks it to decide whether the muxer
     * still needs stopping.
     */
    private var started = false
    /**
     * Total PCM bytes queued so far; every presentation timestamp is derived from it.
     */
    private var inputBytes = 0L
    private var closed = false
    private var failed = false
    private var eos = false
    /**
     * Set only once the file holds a finalized or rebuilt container, so a repeated close() returns
     * the same answer.
     */
    private var result: File? = null

    @Synchronized
    fun open(): Boolean {
        // A second open() is a no-op while the encoder exists; after a failure the check below
        // rejects reopening.
        if (codec != null) return true
        file.parentFile?.mkdirs()
        return try {
            // Throws IllegalStateException into the catch below, so a closed or failed writer, or
            // an invalid format, makes open() return false.
            check(!closed && !failed && sampleRate > 0 && channels in 1..2)
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate,
                channels
            ).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                // Bit rate scales with channel count: mono gets 64000, stereo 128000.
                setInteger(MediaFormat.KEY_BIT_RATE, channels * 64_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
            }
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec!!.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec!!.start()
            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Marks the path as live so recover() will not touch it; close() removes the mark.
            active.add(file.absolutePath)
            true
        } catch (throwable: Throwable) {
            // Once failed, both open() and write() are refused for good.
            failed = true
            release()
            FLog.w("MP4 recorder initialization: ${throwable.javaClass.simpleName}")
            false
        }
    }

    @Synchronized
    fun write(pcm: ByteArray, length: Int): Long {
        val encoder = codec
        if (closed || failed || encoder == null) {
            throw IllegalStateException("MP4 recorder is unavailable")
        }
        require(length in 0..pcm.size && length % (channels * 2) == 0)
        if (length == 0) return inputBytes
        try {
            var offset = 0
            // Five-second budget for the whole call, so an encoder that never frees input buffers
            // raises an error instead of blocking forever.
            val deadline = System.nanoTime() + 5_000_000_000L
            while (offset < length) {
                // Waits up to 10 ms; a negative index means no free buffer, and the loop drains
                // output and tries again.
                val input = encoder.dequeueInputBuffer(10_000L)
                if (input >= 0) {
                    val buffer = encoder.getInputBuffer(input)!!
                    buffer.clear()
                    // Rounds down to whole frames, e.g. stereo with 16383 bytes of room queues
                    // 16380.
                    val chunk = minOf(length - offset, buffer.remaining())
                        .let { it / (channels * 2) * channels * 2 }
                    // Guards against a buffer smaller than one frame, which would otherwise loop
                    // until the deadline.
                    check(chunk > 0)
                    buffer.put(pcm, offset, chunk)
                    encoder.queueInputBuffer(
                        input,
                        0,
                        chunk,
                        inputBytes * 1_000_000L / (sampleRate * channels * 2),
                        0
                    )
                    inputBytes += chunk
                    offset += chunk
                }
                // A zero timeout collects whatever output is ready without waiting, which keeps
                // input buffers flowing back to the loop.
                drain(0L)
                if (System.nanoTime() >= deadline) error("AAC encoder stalled")
            }
            return inputBytes
        } catch (throwable: Throwable) {
            // release() does not close the journal, so the frames already encoded stay on disk for
            // close() or recover() to remux.
            failed = true
            release()
            FLog.w("MP4 recorder: ${throwable.javaClass.simpleName}")
            throw IllegalStateException("MP4 recording failed; encoded audio retained locally", throwable)
        }
    }

    /**
     * Pulls output until none is ready within timeoutUs or the end-of-stream flag arrives.
     */
    private fun drain(timeoutUs: Long) {
        val encoder = codec ?: return
        while (true) {
            val index = encoder.dequeueOutputBuffer(info, timeoutUs)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val outputFormat = encoder.outputFormat
                    // csd-0 is the AAC codec configuration. It is copied from a duplicate so the
                    // format's buffer keeps its position, and it goes into the journal header so a
                    // remux can rebuild the track format.
                    val configuration = outputFormat.getByteBuffer("csd-0")!!.duplicate().run {
                        ByteArray(remaining()).also { get(it) }
                    }
                    // The journal exists only after the first format change, so a recording that
                    // never reaches it leaves nothing to remux.
                    journal = EncodedAudioJournal(
                        encodedRecoveryFile(file),
                        outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                        configuration
                    )
                    // addTrack needs the encoder's real output format, so the muxer can only start
                    // here.
                    track = muxer!!.addTrack(outputFormat)
                    muxer!!.start()
                    started = true
                }
                // Other negative indices, such as try-again-later, end this drain pass.
                index < 0 -> return
                else -> {
                    try {
                        // Config buffers are skipped because the configuration already reaches the
                        // muxer through csd-0 in the track format.
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            // A frame arriving before the format change throws rather than being
                            // written to a track that doesn't exist.
                            check(started)
                            val output = encoder.getOutputBuffer(index)!!
                            output.position(info.offset)
                            output.limit(info.offset + info.size)
                            // Every encoded frame is journaled so the container can be rebuilt after a crash.
                            val payload = ByteArray(info.size).also { output.duplicate().get(it) }
                            journal!!.append(info.presentationTimeUs, info.flags, payload)
                            muxer!!.writeSampleData(track, output, info)
                        }
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eos = true
                    } finally {
                        // Returns the buffer to the codec even when the journal or muxer write
                        // throws.
                        encoder.releaseOutputBuffer(index, false)
                    }
                    // Nothing follows end of stream, so draining stops even if more indices could
                    // be polled.
                    if (eos) return
                }
            }
        }
    }

    @Synchronized
    fun close(): File? {
        if (closed) return result
        closed = true
        try {
            // Finalization runs only for a healthy writer that received audio; every other case
            // goes straight to the remux path below.
            if (!failed && codec != null && inputBytes > 0L) {
                var sentEos = false
                val deadline = System.nanoTime() + 5_000_000_000L
                // Queues one empty end-of-stream buffer stamped at the end of the audio, then
                // drains with 10 ms waits until the flag comes back, within five seconds.
                while (!eos) {
                    if (!sentEos) {
                        val input = codec!!.dequeueInputBuffer(10_000L)
                        if (input >= 0) {
                            codec!!.queueInputBuffer(
                                input,
                                0,
                                0,
                                inputBytes * 1_000_000L / (sampleRate * channels * 2),
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            )
                            sentEos = true
                        }
                    }
                    drain(10_000L)
                    if (System.nanoTime() >= deadline) error("AAC encoder finalization stalled")
                }
                // stop() writes the container; clearing started keeps release() from stopping it
                // twice.
                muxer!!.stop()
                started = false
                release()
                journal?.close()
                journal = null
                // A finalized container makes the journal redundant.
                encodedRecoveryFile(file).delete()
                result = file
            }
        } catch (throwable: Throwable) {
            // A failure is only logged; result stays null, so the remux path below runs.
            FLog.w("MP4 recorder finalization: ${throwable.javaClass.simpleName}")
        } finally {
            // Always frees the codec, muxer and journal and unregisters the path, so recover() may
            // act on it afterwards.
            release()
            runCatching { journal?.close() }
            journal = null
            active.remove(file.absolutePath)
        }
        // Without a cleanly finalized container, rebuild it from the encoded journal.
        return if (result != null) file else {
            if (remux(file)) {
                result = file
                file
            } else null
        }
    }

    private fun release() {
        // Each step sits in runCatching so one failing call does not skip the rest, and the nulled
        // fields make repeated calls harmless.
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        runCatching { if (started) muxer?.stop() }
        runCatching { muxer?.release() }
        muxer = null
        started = false
    }

    companion object {
        /**
         * Absolute paths currently being recorded in this process.
         */
        private val active = ConcurrentHashMap.newKeySet<String>()

        fun recoveryFile(file: File): File {
            // For "talk.mp4" this gives ".talk.mp4.recovery.wav"; the writer only reads this path,
            // in recover().
            return File(file.parentFile, ".${file.name}.recovery.wav")
        }

        fun encodedRecoveryFile(file: File): File {
            return File(file.parentFile, ".${file.name}.aac-journal")
        }

        /**
         * Rebuilds into a staging file and then moves it over the target, so a partial rebuild
         * never replaces it.
         */
        private fun remux(file: File): Boolean {
            val journal = encodedRecoveryFile(file)
            if (!journal.isFile) return false
            val staging = File(file.parentFile, ".${file.name}.remux")
            var muxer: MediaMuxer? = null
            var started = false
            var track = -1
            return try {
                val output = MediaMuxer(staging.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                muxer = output
                // The header callback adds the track and starts the muxer; each frame callback
                // writes its payload at offset 0. The call returns the number of frames read.
                val frameCount = EncodedAudioJournal.read(
                    journal,
                    { sampleRate, channels, configuration ->
                        val format = MediaFormat.createAudioFormat(
                            MediaFormat.MIMETYPE_AUDIO_AAC,
                            sampleRate,
                            channels
                        ).apply { setByteBuffer("csd-0", ByteBuffer.wrap(configuration)) }
                        track = output.addTrack(format)
                        output.start()
                        started = true
                    },
                    { timestampUs, flags, payload ->
                        val info = MediaCodec.BufferInfo()
                        info.set(0, payload.size, timestampUs, flags)
                        output.writeSampleData(track, java.nio.ByteBuffer.wrap(payload), info)
                    }
                )
                // A header with no frames fails, leaving both the target and the journal in place.
                check(frameCount > 0) { "No complete encoded audio frames" }
                output.stop()
                started = false
                output.release()
                muxer = null
                Files.move(
                    staging.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
                // The journal is deleted only after the move succeeds.
                journal.delete()
                true
            } catch (throwable: Throwable) {
                FLog.w("MP4 container recovery: ${throwable.javaClass.simpleName}")
                false
            } finally {
                // On failure this stops and releases the muxer; after success staging has already
                // moved, so the delete finds nothing.
                runCatching { if (started) muxer?.stop() }
                runCatching { muxer?.release() }
                staging.delete()
            }
        }

        /**
         * Returns the best playable file. Non-MP4 and live paths come back unchanged; otherwise it
         * tries a remux, then the WAV sibling if that file is larger than a 44-byte PCM header.
         */
        @Synchronized fun recover(file: File): File {
            if (file.extension.lowercase(Locale.ROOT) != "mp4") return file
            if (active.contains(file.absolutePath)) return file
            if (remux(file)) return file
            val recovered = recoveryFile(file)
            return if (recovered.isFile && recovered.length() > WavWriter.HEADER_SIZE) recovered else file
        }
    }
}
