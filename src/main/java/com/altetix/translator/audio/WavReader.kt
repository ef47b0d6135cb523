/*
 * Loads a whole WAV file into memory and returns it as 16 kHz mono 16-bit little-endian PCM,
 * together with the source rate, channel count and bit depth. read16kMono() walks the RIFF chunk
 * list, takes the format fields from the fmt chunk and stops at the data chunk. It then decodes
 * each channel of every frame to a double in roughly -1..1, averages them to mono, resamples
 * linearly when the rate is not 16 kHz and scales the result back to 16-bit. A bad structure
 * raises IllegalArgumentException, and short reads raise IOException from readFully.
 */
package com.altetix.translator.audio

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 最小 WAV 读取器：只支持 PCM（8/16/24/32-bit）与 float（32-bit）。
 * 输出统一转成 16kHz 单声道 16-bit。
 */
object WavReader {

    private const val TARGET_RATE = 16000

    data class Pcm(
        /** 16kHz 单声道 16-bit LE PCM */
        val pcm: ByteArray,
        /** 原始采样率 */
        val sourceSampleRate: Int,
        /** 原始声道数 */
        val sourceChannels: Int,
        /** 原始位深 */
        val sourceBitsPerSample: Int,
        /** 转换后的时长 */
        val durationMs: Long
    )

    /** @throws IllegalArgumentException 非合法 WAV 文件 */
    @Throws(IllegalArgumentException::class, IOException::class)
    fun read16kMono(file: File): Pcm {
        if (!file.isFile) throw IllegalArgumentException("文件不存在: ${file.name}")
        RandomAccessFile(file, "r").use { f ->
            // RIFF header
            val header = ByteArray(12)
            // The RIFF size in bytes 4 to 7 is not checked; a file shorter than 12 bytes fails
            // here with EOFException.
            f.readFully(header)
            val riff = String(header, 0, 4, Charsets.US_ASCII)
            val wave = String(header, 8, 4, Charsets.US_ASCII)
            if (riff != "RIFF" || wave != "WAVE") {
                throw IllegalArgumentException("不是合法的 WAV 文件（RIFF/WAVE 头缺失）")
            }

            var sourceRate = 0
            var sourceChannels = 0
            var sourceBits = 0
            var audioFormat = 1  // 1=PCM, 3=IEEE float, 65534=EXTENSIBLE
            var subFormat = 0  // EXTENSIBLE: the format code that opens the sub-format GUID
            // A value of -1 means no data chunk has been found.
            var dataStart = -1L
            var dataSize = 0L

            // 遍历子 chunk
            while (f.filePointer + 8 <= f.length()) {
                val chunkHeader = ByteArray(8)
                f.readFully(chunkHeader)
                val id = String(chunkHeader, 0, 4, Charsets.US_ASCII)
                // Chunk sizes are unsigned 32-bit values, masked into a Long so that sizes above
                // 2^31 stay positive.
                val size = ByteBuffer.wrap(chunkHeader, 4, 4).order(ByteOrder.LITTLE_ENDIAN)
                    .int.toLong() and 0xFFFFFFFFL

                when (id) {
                    "fmt " -> {
                        // At most 40 bytes are read: the 16 standard bytes plus the extensible
                        // fields. Its sub-format GUID starts at offset 24, which is 16 + 2
                        // extension size + 2 valid bits + 4 channel mask.
                        val buf = ByteArray(minOf(size, 40).toInt())
                        f.readFully(buf)
                        val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
                        audioFormat = bb.short.toInt() and 0xFFFF
                        sourceChannels = bb.short.toInt() and 0xFFFF
                        sourceRate = bb.int
                        bb.int  // byte rate
                        bb.short  // block align
                        sourceBits = bb.short.toInt() and 0xFFFF
                        if (buf.size >= 26) subFormat = bb.getShort(24).toInt() and 0xFFFF
                        // 容忍 fmt 块里的扩展字段（EXTENSIBLE 时可能更长）
                        if (size > buf.size) f.seek(f.filePointer + (size - buf.size))
                        // 如果 size 是奇数填充到偶数
                        if (size % 2 == 1L) f.seek(f.filePointer + 1)
                    }
                    "data" -> {
                        // This break leaves the chunk loop with the file positioned at the first
                        // audio byte.
                        dataStart = f.filePointer
                        dataSize = size
                        break
                    }
                    else -> {
                        // 跳过未知 chunk；chunk size 为奇数填充一字节
                        var skip = size
                        if (skip % 2 == 1L) skip += 1
                        f.seek(f.filePointer + skip)
                    }
                }
            }

            if (sourceRate <= 0 || sourceChannels <= 0 || sourceBits <= 0) {
                throw IllegalArgumentException("WAV fmt 块无效")
            }
            if (dataStart < 0) throw IllegalArgumentException("WAV 缺少 data 块")

            // 实际读取时把 dataSize 钳到 file 末尾，避免 RIFF size 撒谎导致 OOM
            if (dataSize > f.length() - dataStart) {
                dataSize = f.length() - dataStart
            }
            if (dataSize <= 0) throw IllegalArgumentException("WAV 没有音频数据")

            f.seek(dataStart)
            val raw = ByteArray(dataSize.toInt())
            f.readFully(raw)

            // Each sample is rounded up to whole bytes, so 24-bit stereo is 2 × 3 = 6 bytes per
            // frame; the division below drops any trailing partial frame.
            val bytesPerFrame = sourceChannels * ((sourceBits + 7) / 8)
            if (bytesPerFrame <= 0) throw IllegalArgumentException("WAV 采样参数无效")
            val frameCount = raw.size / bytesPerFrame

            // 转成 mono float 归一化到 -1~1，然后线性重采样到 16k
            val floatMono = FloatArray(frameCount)
            val bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
            // Extensible format is float only when its sub-format says so; other extensible files
            // decode as integer PCM.
            val isFloat = audioFormat == 3 || (audioFormat == 65534 && subFormat == 3)

            for (i in 0 until frameCount) {
                // 取每帧所有声道，平均为 mono
                var sampleSum = 0.0
                for (c in 0 until sourceChannels) {
                    val offset = i * bytesPerFrame + c * ((sourceBits + 7) / 8)
                    // Bit depths other than 8, 16, 24 and 32 decode as 0.0, which gives silence of
                    // the right length.
                    val v: Double = when {
                        // 32-bit float samples are taken as they are and can go beyond ±1; the
                        // clamp below limits them. A 32-bit file that is not marked as float is
                        // read as signed integers.
                        isFloat && sourceBits == 32 -> bb.getFloat(offset).toDouble()
                        // 8-bit WAV is unsigned, so 128 is silence and 0 maps to -1.0.
                        sourceBits == 8 -> ((raw[offset].toInt() and 0xFF) - 128) / 128.0
                        sourceBits == 16 -> bb.getShort(offset).toDouble() / 32768.0
                        sourceBits == 24 -> {
                            val b0 = raw[offset].toInt() and 0xFF
                            val b1 = raw[offset + 1].toInt() and 0xFF
                            // Only the top byte keeps its sign, so shifting it left by 16
                            // sign-extends the 24-bit value: the bytes 00 00 80 give -8388608,
                            // which is -1.0.
                            val b2 = raw[offset + 2].toInt()
                            val v = (b2 shl 16) or (b1 shl 8) or b0
                            v.toDouble() / 8388608.0
                        }
                        sourceBits == 32 -> bb.getInt(offset).toDouble() / 2147483648.0
                        else -> 0.0
                    }
                    sampleSum += v
                }
                // Channels are averaged, so a stereo frame of 0.5 and -0.5 becomes 0.0.
                floatMono[i] = (sampleSum / sourceChannels).toFloat()
            }

            val resampled = if (sourceRate == TARGET_RATE) floatMono
            else linearResample(floatMono, sourceRate, TARGET_RATE)

            // 转 16-bit PCM
            val outBytes = ByteArray(resampled.size * 2)
            val outBb = ByteBuffer.wrap(outBytes).order(ByteOrder.LITTLE_ENDIAN)
            for (i in resampled.indices) {
                // Scaling by 32767 maps ±1.0 to ±32767; float input outside that range is clamped
                // to the 16-bit range.
                val v = (resampled[i] * 32767.0).toInt().coerceIn(-32768, 32767)
                outBb.putShort(i * 2, v.toShort())
            }

            // The duration comes from the output sample count: 48000 samples give 3000 ms.
            val durationMs = (resampled.size * 1000L) / TARGET_RATE
            return Pcm(
                pcm = outBytes,
                sourceSampleRate = sourceRate,
                sourceChannels = sourceChannels,
                sourceBitsPerSample = sourceBits,
                durationMs = durationMs
            )
        }
    }

    /** 简易线性插值重采样。 */
    private fun linearResample(input: FloatArray, from: Int, to: Int): FloatArray {
        // ratio is the number of source samples per output sample. From 48000 to 16000 it is 3, so
        // out[i] is exactly input[3i]. From 44100 it is 2.75625, so out[1] blends input[2] and
        // input[3] with a weight of 0.75625 on input[3].
        val ratio = from.toDouble() / to.toDouble()
        // At least one sample is produced even for very short input, and a ratio below 1 makes the
        // output longer: 8000 to 16000 doubles it.
        val outLen = (input.size / ratio).toInt().coerceAtLeast(1)
        val out = FloatArray(outLen)
        for (i in out.indices) {
            val srcPos = i * ratio
            val srcIdx = srcPos.toInt()
            val frac = srcPos - srcIdx
            val a = if (srcIdx in input.indices) input[srcIdx] else 0f
            // Past the last input sample, b falls back to a, so the final outputs repeat the last
            // value instead of reading out of range.
            val b = if (srcIdx + 1 in input.indices) input[srcIdx + 1] else a
            out[i] = (a + (b - a) * frac).toFloat()
        }
        return out
    }
}
