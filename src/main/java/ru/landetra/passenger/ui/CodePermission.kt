/*
 * Wraps the Android 13 notification permission for an Activity's request flow. isRequired tells
 * whether to ask, permissions and REQUEST feed requestPermissions, and isBlocked detects when
 * asking again would show no dialog.
 */
package ru.landetra.passenger.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Запрос разрешения POST_NOTIFICATIONS (Android 13+).
 * Без него CodeNotifier.show() молча возвращает false.
 */
object CodePermission {
    /**
     * The request code is passed with permissions() to requestPermissions and is matched in the
     * result callback.
     */
    const val REQUEST = 1003

    fun isRequired(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isGranted(context)

    fun isGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun permissions(): Array<String> = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Пользователь окончательно отклонил запрос: повторный requestPermissions()
     * системный диалог не покажет — надо вести в системные настройки приложения.
     */
    fun isBlocked(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !isGranted(activity) &&
            !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
}
