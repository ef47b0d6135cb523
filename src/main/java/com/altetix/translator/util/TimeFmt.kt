package com.altetix.translator.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 时间格式化工具：绝对时间、相对时间、SRT 时间戳与 yyyyMMdd_HHmmss 文件名戳。 */
object TimeFmt {

    private val dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    private val fileStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)

    /**
     * SimpleDateFormat is not thread-safe, so each shared formatter is locked while formatting.
     */
    fun dateTime(ms: Long): String = synchronized(dateTime) { dateTime.format(Date(ms)) }

    fun fileStamp(ms: Long): String = synchronized(fileStamp) { fileStamp.format(Date(ms)) }

    /** 时长：mm:ss（不足 1 小时），超过 1 小时为 hh:mm:ss。 */
    fun elapsed(ms: Long): String {
        // Negative durations clamp to zero, and the remainder below one second is dropped: 3723500
        // ms gives 01:02:03.
        val total = if (ms < 0) 0L else ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }

    /** SRT 字幕时间戳（不含日期）。 */
    fun srt(ms: Long): String {
        // A duration from 0, not a wall-clock time, so the device time zone plays no part.
        val t = if (ms < 0) 0L else ms
        return String.format(Locale.US, "%02d:%02d:%02d,%03d", t / 3_600_000, t / 60_000 % 60, t / 1000 % 60, t % 1000)
    }

    /** 相对时间。≤24h 展示 HH:mm，超过展示 MM-dd HH:mm。 */
    fun friendly(ms: Long): String {
        val now = System.currentTimeMillis()
        val diff = now - ms
        // A future timestamp makes diff negative and falls to the MM-dd branch; exactly 24 hours
        // still shows HH:mm.
        return if (diff in 0..(24 * 60 * 60 * 1000L)) {
            SimpleDateFormat("HH:mm", Locale.CHINA).let { f -> synchronized(f) { f.format(Date(ms)) } }
        } else SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
            .let { f -> synchronized(f) { f.format(Date(ms)) } }
    }

    /** 总时长，格式同 [elapsed]。 */
    fun humanDuration(ms: Long): String = elapsed(ms)
}
