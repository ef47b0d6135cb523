/*
 * Streams 16-bit PCM audio into a WAV file and rewrites the 44-byte header after every chunk, so
 * the lengths the header declares always match the data already on disk. Callers call open(), then
 * write() repeatedly, then close(). All three are synchronized on the instance and share the file
 * handle, the running data byte count and the last sync time. A write made before open or after
 * close is ignored. Data is forced to storage on open and on close, and at most once per second
 * while writing.
 */
package com.altetix.translator.audio

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 流式 WAV 写入器。
 * 策略：边录边写 → 44B 头，每次写入后回写真实长度。崩溃文件虽不完整但不丢失。
 * 默认格式：16kHz / 单声道 / 16bit PCM。
 */
class WavWriter(
    private val file: File,
    private val sampleRate: Int = 16000,
    private val channels: Int = 1,
) {
    companion object {
        const val HEADER_SIZE = 44

        // ════════════════════════════════════════════════════════════════
        // 常量
        // ════════════════════════════════════════════════════════════════
        private const val SYNC_INTERVAL_MS = 1000L

        /** 根据 PCM 字节数粗估时长（毫秒，向下取整） */
        fun durationMsOf(dataBytes: Long, sampleRate: Int = 16000, channels: Int = 1): Long {
            // Divides by the bytes per frame (channels × 2), then converts frames to milliseconds
            // with integer division. For example, 32000 bytes of mono audio at 16000 Hz gives
            // 16000 frames, which is 1000 ms.
            return dataBytes / (channels * 2L) * 1000L / sampleRate
        }
    }

    /**
     * A null value means the writer is not open. open() assigns it only after the empty header has
     * been written and synced.
     */
    private var raf: RandomAccessFile? = null
    private var dataBytes: Long = 0
    private var lastSyncAt = 0L

    @Synchronized
    fun open(): Boolean {
        // A second open() keeps the current file and byte count instead of truncating them.
        if (raf != null) return true
        var r: RandomAccessFile? = null
        return try {
            file.parentFile?.mkdirs()
            r = RandomAccessFile(file, "rw")
            // Truncating removes any previous recording, so old bytes cannot remain after the new
            // header.
            r.setLength(0)
            dataBytes = 0
            writeHeader(r, 0)
            r.fd.sync()
            raf = r
            lastSyncAt = System.currentTimeMillis()
            true
        } catch (_: Throwable) {
            // On any failure the half-opened handle is closed and the writer stays closed, so
            // later writes are ignored.
            raf = null
            try { r?.close() } catch (_: Throwable) {}
            false
        }
    }

    @Synchronized
    fun write(pcm: ByteArray, length: Int): Long {
        // Returns the running PCM byte count, which excludes the 44 header bytes.
        val r = raf ?: return dataBytes
        if (length <= 0) return dataBytes
        try {
            r.write(pcm, 0, length)
            // writeHeader then seeks back to the end of the data, so the next write appends
            // instead of overwriting.
            dataBytes += length
            // 每次写入后回写头部中的真实长度
            writeHeader(r, dataBytes)
            val now = System.currentTimeMillis()
            // Syncing at most once per interval limits the cost of fsync while keeping recent
            // audio durable.
            if (now - lastSyncAt >= SYNC_INTERVAL_MS) {
                r.fd.sync()
                lastSyncAt = now
            }
        } catch (_: Throwable) {
            // 写失败静默
        }
        return dataBytes
    }

    @Synchronized
    fun bytesWritten(): Long = dataBytes

    @Synchronized
    fun close(): File? {
        val r = raf ?: return if (file.exists()) file else null
        // The handle is cleared before any I/O, so even a failed close leaves the writer closed.
        raf = null
        return try {
            writeHeader(r, dataBytes)
            r.fd.sync()
            r.close()
            file
        } catch (_: Throwable) {
            try { r.close() } catch (_: Throwable) {}
            if (file.exists()) file else null
        }
    }

    @Throws(IOException::class)
    private fun writeHeader(f: RandomAccessFile, dataLen: Long) {
        // For the defaults this is 16000 × 1 × 2 = 32000 bytes per second.
        val byteRate = sampleRate * channels * 2   // bytes/sec
        val buf = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size counts everything after its own 8-byte tag and size field, which is 44 − 8
        // = 36 header bytes plus the data.
        buf.putInt((36 + dataLen).toInt())
        buf.put("WAVE".toByteArray(Charsets.US_ASCII))
        buf.put("fmt ".toByteArray(Charsets.US_ASCII))
        buf.putInt(16)                                // fmt chunk size
        buf.putShort(1)                               // PCM format
        buf.putShort(channels.toShort())
        buf.putInt(sampleRate)
        buf.putInt(byteRate)
        // Each frame holds one 2-byte sample per channel.
        buf.putShort((channels * 2).toShort())        // block align
        buf.putShort(16)                              // bits per sample
        buf.put("data".toByteArray(Charsets.US_ASCII))
        buf.putInt(dataLen.toInt())
        f.seek(0)
        f.write(buf.array())
        // Restores the file pointer to the end of the data so that write() appends after each
        // header refresh.
        f.seek(HEADER_SIZE + dataLen)
    }
}
