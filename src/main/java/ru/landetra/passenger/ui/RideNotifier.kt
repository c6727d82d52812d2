/*
 * Posts system notifications about ride status changes and driver chat messages, but only while
 * the app's process is not in the foreground. Both kinds share one channel, which is created
 * lazily on Android 8.0 and later before each post. Status and message notifications use separate
 * ids, so each kind replaces only its own previous notification, and clear removes both. The show
 * methods return true once a post was attempted, even if building or posting threw.
 */
package ru.landetra.passenger.ui

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import ru.landetra.passenger.R

object RideNotifier {
    private const val CHANNEL_ID = "taxi_klass_passenger_rides"
    private const val NOTIFICATION_ID = 3101
    private const val MESSAGE_NOTIFICATION_ID = 3102

    /** Статусы, о которых пассажир должен узнать даже если спрятал/свёрнул приложение. */
    private val NOTIFY_STATUSES = setOf("driver_assigned", "driver_arrived", "cancelled")

    /**
     * Показывает системное уведомление, если приложение НЕ на экране. Возвращает true, если пытались показать.
     * Безопасно звать откуда угодно: молча ничего не делает для нерелевантных статусов / при ошибках.
     */
    fun show(context: Context, status: String, message: String?): Boolean {
        // Any status outside the set returns false before the foreground check or any system
        // calls.
        if (status !in NOTIFY_STATUSES) return false
        if (isAppInForeground(context)) return false
        // A null or blank message falls back to fixed text. For example, status "cancelled" with
        // message "  " shows "Поездка отменена".
        val text = message?.takeIf { it.isNotBlank() } ?: defaultText(status)
        return try {
            ensureChannel(context)
            val notification = NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle("Taxi-Klass")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)
                .build()
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Reusing the same id replaces the previous status notification instead of stacking a
            // new one.
            manager.notify(NOTIFICATION_ID, notification)
            true
        } catch (_: Throwable) {
            // Failure still reports true, because a post was attempted.
            true
        }
    }

    /** Сбрасывает уведомления о поездке. */
    fun clear(context: Context) {
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(NOTIFICATION_ID)
            // Both the status id and the chat-message id are cancelled, so one call clears every
            // notification this object posts.
            manager.cancel(MESSAGE_NOTIFICATION_ID)
        } catch (_: Throwable) {
        }
    }

    /** Показывает системное уведомление о новом сообщении водителя, если приложение не на экране. */
    fun showMessage(context: Context, message: String): Boolean {
        // Trimming happens before the emptiness check, so a whitespace-only message posts nothing.
        // Longer text is cut to its first 300 characters.
        val text = message.trim().take(300)
        if (text.isEmpty()) return false
        if (isAppInForeground(context)) return false
        return try {
            ensureChannel(context)
            val notification = NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle("Сообщение от водителя")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .build()
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(MESSAGE_NOTIFICATION_ID, notification)
            true
        } catch (_: Throwable) {
            true
        }
    }

    private fun defaultText(status: String): String = when (status) {
        "driver_assigned" -> "Машина назначена и едет к вам"
        "driver_arrived" -> "Машина подъехала — выходите"
        "cancelled" -> "Поездка отменена"
        else -> "Статус поездки изменился"
    }

    /** Есть ли наш процесс в списке на переднем плане (приложение открыто/видно). */
    private fun isAppInForeground(context: Context): Boolean {
        // When the ActivityManager or the process list is unavailable, the app counts as
        // background, so the notification is still posted.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val processes = try {
            am.runningAppProcesses
        } catch (_: Throwable) {
            null
        } ?: return false
        val myPackage = context.packageName
        // A process matches only if its name equals the package name and its importance is exactly
        // IMPORTANCE_FOREGROUND.
        return processes.any { it.processName == myPackage && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26, so older versions post without creating
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, and creation runs only the first time.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(CHANNEL_ID, "Поездки", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Назначение машины, подача и отмена поездки"
        }
        manager.createNotificationChannel(channel)
    }
}
