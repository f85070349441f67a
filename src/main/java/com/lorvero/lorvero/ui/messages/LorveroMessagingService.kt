/*
 * Receives FCM callbacks for the app. A new token is handed to PushManager. Each message carrying
 * conversation_id is forwarded to ChatStore before any notification logic, so listening chat
 * screens update even when no notification appears. A notification is posted only for non-recall
 * messages with a title, and tapping it brings MainActivity forward with routing extras.
 */
package com.lorvero.lorvero.ui.messages

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorvero.lorvero.MainActivity
import com.lorvero.lorvero.core.PushManager
import org.json.JSONObject

/**
 * FCM 推送接收：新 token 交给 PushManager 上传；聊天事件（带 conversation_id）交给 ChatStore；
 * 有标题时弹通知，点开回到 MainActivity，带上 push_type / push_article_id 供其路由。
 */
class LorveroMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PushManager.upload(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // The data map is wrapped as JSON for subscribers; recalls are forwarded here too, before
        // the return below.
        if (data.containsKey("conversation_id")) ChatStore.emitIncoming(JSONObject(data))
        // A recall only updates an open chat room; it shows no notification.
        if (data["event"] == "chat_recall") return
        // Messages with no title in either the notification or the data payload stop here, after
        // forwarding.
        val title = message.notification?.title ?: data["title"] ?: return
        val body = message.notification?.body ?: data["body"].orEmpty()
        val type = data["type"] ?: data["event"].orEmpty()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O onward; the null check creates this one just once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "消息通知", NotificationManager.IMPORTANCE_HIGH))
        }
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new one.
        val tap = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("push_type", type)
            .putExtra("push_article_id", data["article_id"].orEmpty())
        // One notification per conversation (or per push type), replaced by the next one.
        val id = data["conversation_id"]?.toIntOrNull() ?: type.hashCode()
        // The same id serves as the request code, so each conversation keeps its own
        // PendingIntent, and UPDATE_CURRENT refreshes its extras.
        val pending = PendingIntent.getActivity(this, id, tap, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        nm.notify(id, notification)
    }

    companion object {
        private const val CHANNEL = "push_messages"
    }
}
