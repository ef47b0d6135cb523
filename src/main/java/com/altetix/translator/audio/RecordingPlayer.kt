/*
 * Plays back local recordings with one MediaPlayer at a time, either whole or from a start offset
 * to an end mark. playSegment always tears down the previous player through stop before preparing
 * a new one synchronously. For a bounded segment, a runnable on the main looper checks the
 * position every 50 ms and ends playback at the mark. Natural completion and reaching the mark
 * both go through handleEnded, which stops the player and then reports the path to onCompleted.
 */
package com.altetix.translator.audio

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.altetix.translator.util.FLog
import java.io.File

/**
 * 本地录音回放器（基于系统 MediaPlayer）。
 *
 * · 整段回放（播放到结尾自动停）
 * · 按起止时间段回放（segment）——通过 handler 轮询当前位置，到终点自动停 + 触发完成回调
 */
class RecordingPlayer(context: Context) {

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    private var player: MediaPlayer? = null
    @Volatile private var currentPath: String? = null
    /**
     * Zero means no end mark; any positive value is an absolute position in ms at which the poller
     * stops playback.
     */
    @Volatile private var segmentEndMs: Int = 0  // 0 = 整段播放
    private val segmentPoller: Runnable = object : Runnable {
        override fun run() {
            val end = segmentEndMs
            // Returning without reposting ends the poll loop, for example after stop has cleared
            // the mark or released the player.
            if (end <= 0) return
            val pos = try { player?.currentPosition ?: -1 } catch (_: Throwable) { -1 }
            if (pos < 0) return
            if (pos >= end) {
                handleEnded()
            } else {
                mainHandler.postDelayed(this, SEGMENT_POLL_MS)
            }
        }
    }

    /** 播放完成回调（整段结束 / 段落结束 任一）。回调参数=录音路径 */
    @Volatile var onCompleted: ((String) -> Unit)? = null

    /**
     * 播放指定录音整段。重复调用会替换当前播放（自动停止上一段）。
     * @return true=开始播放；false=文件不存在 / MediaPlayer 无法解码
     */
    fun play(path: String): Boolean = playSegment(path, 0, 0)

    /**
     * 播放指定录音的 [startMs, endMs) 区间。[endMs]<=[startMs] 表示整段。
     */
    @Synchronized
    fun playSegment(path: String, startMs: Int, endMs: Int): Boolean {
        // Clears any earlier playback and its pending poll first, so each call replaces the
        // previous one.
        stop()
        val f = File(path)
        if (!f.exists()) {
            FLog.w("录音文件不存在: ${f.name}")
            return false
        }
        // Holds the player before it is stored in player, so the catch can release one that failed
        // in setDataSource or prepare.
        var created: MediaPlayer? = null
        return try {
            val mp = MediaPlayer().also { created = it }
            mp.setDataSource(f.absolutePath)
            mp.setOnCompletionListener {
                FLog.d("录音播放完成")
                handleEnded()
            }
            mp.setOnErrorListener { _, what, extra ->
                FLog.w("MediaPlayer 错误 what=$what extra=$extra")
                stop()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            mp.prepare()
            if (startMs > 0) {
                val dur = try { mp.duration } catch (_: Throwable) { 0 }
                // A start at or past the end, or an unknown duration, falls back to 0: with a 4000
                // ms file, start 5000 plays from the beginning.
                val seekTo = if (dur <= 0 || startMs >= dur) 0 else startMs
                mp.seekTo(seekTo)
            }
            mp.start()
            player = mp
            currentPath = path
            // Only an end after the start sets a mark: start 3000 with end 5000 stops at 5000,
            // while end 2000 plays from 3000 to the end of the file.
            segmentEndMs = if (endMs > startMs.coerceAtLeast(0)) endMs else 0
            if (segmentEndMs > 0) {
                mainHandler.postDelayed(segmentPoller, SEGMENT_POLL_MS)
            }
            true
        } catch (t: Throwable) {
            FLog.w("播放失败: ${t.javaClass.simpleName}")
            stop()
            runCatching { created?.release() }
            false
        }
    }

    private fun handleEnded() {
        val path = currentPath
        // stop clears both fields, so an end signal that arrives after playback has already
        // stopped does nothing.
        if (path == null && segmentEndMs == 0) return
        stop()
        // The path is read before stop clears it, and the callback runs after stop, so it may
        // start new playback.
        path?.let { onCompleted?.invoke(it) }
    }

    @Synchronized
    fun stop() {
        mainHandler.removeCallbacks(segmentPoller)
        segmentEndMs = 0
        try {
            player?.let { mp ->
                if (mp.isPlaying) mp.stop()
                mp.reset()
                mp.release()
            }
        } catch (t: Throwable) {
            FLog.w("MediaPlayer 释放异常: ${t.javaClass.simpleName}")
        }
        player = null
        currentPath = null
    }

    fun isPlaying(): Boolean = try { player?.isPlaying == true } catch (_: Throwable) { false }

    fun currentPath(): String? = currentPath

    fun release() { stop() }

    /** 当前播放位置（毫秒）；未播放返回 0 */
    fun position(): Int = try { player?.currentPosition ?: 0 } catch (_: Throwable) { 0 }

    /** 总时长（毫秒）；未播放返回 0 */
    fun duration(): Int = try { player?.duration ?: 0 } catch (_: Throwable) { 0 }

    private companion object {
        /** segment 播放轮询间隔（ms） */
        const val SEGMENT_POLL_MS = 50L
    }
}
