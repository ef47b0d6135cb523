/*
 * Keeps a recording session in the foreground and shows its progress in an ongoing notification.
 * Each start command creates the channel, enters the foreground with a type chosen from the intent
 * extra, and installs the callback that SessionController uses to refresh the notification. Only
 * then does it tell SessionController the service is ready. Removing the task shuts the session
 * down and stops the service, and onDestroy detaches the callback and removes the notification.
 */
package com.altetix.translator.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.altetix.translator.R
import com.altetix.translator.session.SessionController
import com.altetix.translator.util.FLog
import com.altetix.translator.util.TimeFmt

/**
 * 录音前台服务：会话录音期间保持前台，通知跟随 [SessionController.onServiceUpdate]。
 *
 * 进入前台后调用 [SessionController.onServiceReady] 启动引擎（系统声音会话的 getMediaProjection
 * 必须在 mediaProjection 类型的前台服务之后）。任务被移除时经 [SessionController.shutdown] 保存已有内容。
 */
class RecordingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val systemAudio = intent?.getBooleanExtra(EXTRA_SYSTEM_AUDIO, false) ?: false
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "录音", NotificationManager.IMPORTANCE_LOW)
        )
        val first = notification(if (systemAudio) "正在准备系统声音采集…" else "正在准备录音…")
        when {
            // A system-audio session must claim the mediaProjection type. From API 30 a microphone
            // session declares the microphone type, and older releases start without a type.
            systemAudio -> startForeground(NOTIFICATION_ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            Build.VERSION.SDK_INT >= 30 -> startForeground(NOTIFICATION_ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            else -> startForeground(NOTIFICATION_ID, first)
        }
        // This replaces any earlier callback, and a failed notify is logged instead of thrown.
        SessionController.onServiceUpdate = { info ->
            val text = when {
                info.paused -> "已暂停 ${TimeFmt.elapsed(info.elapsedMs)}"
                info.phase == SessionController.Phase.RUNNING -> "正在录音 ${TimeFmt.elapsed(info.elapsedMs)}"
                else -> "正在准备录音…"
            }
            runCatching { nm?.notify(NOTIFICATION_ID, notification(text)) }
                .onFailure { FLog.w("更新录音通知失败: ${it.javaClass.simpleName}") }
        }
        // This runs on every start command, so a repeated start notifies SessionController again.
        SessionController.onServiceReady()
        // Not sticky, so the system does not recreate the service with a null intent after the
        // process is killed.
        return START_NOT_STICKY
    }

    /** 进程退出兜底：用户划掉任务时保存会话已有内容。 */
    override fun onTaskRemoved(rootIntent: Intent?) {
        SessionController.shutdown()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Cleared so that session updates stop posting the notification once the service is gone.
        SessionController.onServiceUpdate = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun notification(text: String): Notification {
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val content = launch?.let {
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android. With no launch
            // intent, the notification has no tap action.
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .apply { if (content != null) setContentIntent(content) }
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "fanyi_recording"
        private const val NOTIFICATION_ID = 1001
        private const val EXTRA_SYSTEM_AUDIO = "systemAudio"

        /** 启动前台服务；无法启动时抛出（调用方提示检查通知权限）。 */
        fun start(context: Context, systemAudio: Boolean) {
            val intent = Intent(context, RecordingService::class.java)
                .putExtra(EXTRA_SYSTEM_AUDIO, systemAudio)
            // startForegroundService obliges the service to call startForeground soon, and
            // onStartCommand does so right after creating the channel.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RecordingService::class.java))
        }
    }
}
