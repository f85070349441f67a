/*
 * Keeps live translation running in the foreground behind an ongoing, low-importance notification.
 * onCreate makes the notification channel, and onStartCommand builds the notification and promotes
 * the service. The companion start and stop helpers launch or end the service with an explicit
 * intent. From Android R on, the service declares the microphone and media-playback foreground
 * types; older versions use the untyped call.
 */
package com.lorvero.lorvero.ui.interpreter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.lorvero.lorvero.MainActivity

/**
 * 对话翻译进行时的前台服务,显示常驻通知,
 * 以麦克风和媒体播放类型运行。
 */
class InterpreterForegroundService : Service() {

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O, and the null check creates this one
        // only the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CHANNEL) == null
        ) {
            val ch = NotificationChannel(
                CHANNEL, "对话翻译", NotificationManager.IMPORTANCE_LOW
            )
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Tapping the notification reopens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android, and FLAG_UPDATE_CURRENT refreshes an existing intent
        // with request code 0.
        val tap = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("对话翻译进行中")
            .setContentText("正在为你实时翻译,点击返回")
            .setOngoing(true)
            .setContentIntent(tap)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(
                NOTIF_ID,
                notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(NOTIF_ID, notif)
        }
        // If the system kills the process, the service is not recreated on its own.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "interpreter_live"
        private const val NOTIF_ID = 7101

        /** 启动前台服务;失败时忽略异常。 */
        fun start(context: Context) {
            // Any failure is swallowed, for example when the system refuses a foreground start.
            // The caller gets no signal.
            runCatching {
                context.startForegroundService(
                    Intent(context, InterpreterForegroundService::class.java)
                )
            }
        }

        /**
         * Failures are also ignored here, and stopping a service that is not running does nothing.
         */
        fun stop(context: Context) {
            runCatching {
                context.stopService(
                    Intent(context, InterpreterForegroundService::class.java)
                )
            }
        }
    }
}
