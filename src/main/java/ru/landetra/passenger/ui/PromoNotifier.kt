/*
 * Posts a system notification for a promo campaign sent on the push system topic. It has its own
 * channel, created lazily on Android 8.0 and later, and one id, so a new promo replaces the
 * previous one. A missing title or summary falls back to fixed text. show returns true once a post
 * was attempted, even if building or posting threw.
 */
package ru.landetra.passenger.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import ru.landetra.passenger.R

object PromoNotifier {
    private const val CHANNEL_ID = "taxi_klass_passenger_promo"
    private const val NOTIFICATION_ID = 3201

    fun show(context: Context, title: String?, summary: String?): Boolean {
        val heading = title?.takeIf { it.isNotBlank() } ?: "Taxi-Klass"
        val text = summary?.takeIf { it.isNotBlank() } ?: "Новая акция для пассажиров"
        return try {
            ensureChannel(context)
            val notification = NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(heading)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_PROMO)
                .setAutoCancel(true)
                .build()
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, notification)
            true
        } catch (_: Throwable) {
            true
        }
    }

    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(CHANNEL_ID, "Акции", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Скидки и акции Taxi-Klass"
        }
        manager.createNotificationChannel(channel)
    }
}
