/*
 * Posts a verification code as a high-priority notification with sound, on a channel created on
 * first use on Android O and later. show first calls canPost, which combines the runtime
 * permission check with the channel's importance. It then builds and posts the notification,
 * turning any exception into false.
 */
package ru.landetra.passenger.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ru.landetra.passenger.R

object CodeNotifier {
    /**
     * The same id is used for every code, so a newer code replaces the shown one instead of
     * stacking.
     */
    private const val NOTIFICATION_ID = 4201
    private const val CHANNEL_ID = "taxi_klass_codes"

    fun show(context: Context, code: String): Boolean {
        // A blank code or a blocked channel returns false before any system service is touched.
        if (code.isBlank() || !canPost(context)) return false

        return runCatching {
            val appContext = context.applicationContext
            val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // On O and later a notification posted to a channel that does not exist is not
            // displayed, so the channel is ensured first.
            ensureChannel(appContext, manager)

            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle("Код подтверждения")
                .setContentText("Ваш код: $code")
                .setStyle(NotificationCompat.BigTextStyle().bigText("Ваш код подтверждения: $code"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setSound(notificationSound(context))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .build()

            NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, notification)
            true
        }.getOrDefault(false)
    }

    fun canPost(context: Context): Boolean {
        if (!hasPermission(context)) return false
        // Before O there are no channels, so the permission alone decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true

        return runCatching {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = manager.getNotificationChannel(CHANNEL_ID)
            // A missing channel counts as postable because show creates it with high importance.
            // Only a channel the user set to IMPORTANCE_NONE blocks posting. If the lookup throws,
            // the result defaults to true.
            channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
        }.getOrDefault(true)
    }

    /**
     * Below Android 13 the notification permission is implied, so only TIRAMISU and later actually
     * query it.
     */
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    private fun ensureChannel(context: Context, manager: NotificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching {
            // This return leaves ensureChannel itself, so an existing channel, and any changes the
            // user made to it, stays untouched.
            if (manager.getNotificationChannel(CHANNEL_ID) != null) return
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Коды подтверждения Taxi-Klass",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Коды входа в приложение пассажира"
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)
                // VISIBILITY_PUBLIC shows the full code text on the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(
                    notificationSound(context),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
            manager.createNotificationChannel(channel)
        }
    }

    private fun notificationSound(context: Context): Uri =
        runCatching { RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) }
            .getOrNull() ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
}
