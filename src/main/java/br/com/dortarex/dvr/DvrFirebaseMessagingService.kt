/*
 * Turns Firebase Cloud Messaging events into app state and notifications. A refreshed token is
 * stored under fcm_token in the "push" preferences, where MainActivity reads it to hand the token
 * to the page. Each message becomes a high-priority notification whose intent opens MainActivity
 * and carries the message's "url" path under EXTRA_URL.
 */
package br.com.dortarex.dvr

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.content.edit

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DvrFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // This is the same file and key that MainActivity reads, so a new token replaces the old
        // one for the next page registration.
        getSharedPreferences("push", MODE_PRIVATE).edit { putString("fcm_token", token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val notificationManager =
            getSystemService(NotificationManager::class.java).apply {
                // This runs on every message, and creating a channel whose id already exists does
                // not reset the user's settings for it.
                createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "Alertas de câmeras",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }

        // Só aceita caminhos internos; caso contrário abre /mobile.
        val targetUrl = message.data["url"]?.takeIf { it.startsWith("/") } ?: "/mobile"
        val intent =
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_URL, targetUrl)
            }

        // The request code is the target's hash, so messages with the same path share one
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                targetUrl.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        val notification =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(message.notification?.title ?: "Sistema de Câmeras")
                .setContentText(message.notification?.body ?: "Há um novo alerta.")
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.notification?.body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()

        // Each message id gets its own notification, and without an id the current time truncated
        // to Int is used.
        notificationManager.notify(message.messageId?.hashCode() ?: System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        private const val CHANNEL_ID = "camera_alerts"
        const val EXTRA_URL = "push_url"
    }
}
