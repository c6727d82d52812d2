/*
 * Downloads the update via AppUpdater and installs it, or opens the install-permission settings
 * with a message in error when installing is not allowed; downloading is reset on every path.
 */
package ru.landetra.passenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.landetra.passenger.data.AppUpdater
import ru.landetra.passenger.data.UpdateInfo

private suspend fun downloadUpdate(
    context: Context,
    info: UpdateInfo,
    downloading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        val file = AppUpdater.download(context, info)
        downloading.value = false
        if (!AppUpdater.canInstallPackages(context)) {
            error.value =
                "Разрешите установку из этого источника и нажмите «Обновить» ещё раз"
            AppUpdater.openInstallPermissionSettings(context)
            // Install only happens on a later call, after permission is granted.
            return
        }
        AppUpdater.install(context, file)
    } catch (e: Exception) {
        downloading.value = false
        error.value = e.message ?: "Не удалось скачать обновление"
    }
}
