/*
 * Helpers for leaving the app. They find the hosting Activity by unwrapping ContextWrapper layers,
 * close its task with finishAffinity, and show a Compose confirmation dialog whose callbacks leave
 * the exit decision to the caller.
 */
package ru.landetra.passenger.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Наружу заглядываем не выше контекста самой Activity.
 */
internal fun Context.activityOrNull(): Activity? {
    var current: Context = this
    // Each step replaces the context with its baseContext. The loop returns the first Activity it
    // meets, or null once it reaches a context that is not a wrapper, such as the application
    // context.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** Закрыть приложение: вернуться на рабочий стол с закрытием всех окон. */
internal fun Context.exitApp() {
    // If there is no Activity in the chain, the call does nothing.
    activityOrNull()?.finishAffinity()
}

/** То же для вызова с контекстом аргументом: exitApp(context). */
@JvmName("exitAppOf")
internal fun exitApp(context: Context) = context.exitApp()

/**
 * Подтверждение выхода из приложения. Кнопки — с минимальной высотой
 * области касания.
 */
@Composable
fun ExitAppDialog(
    onExit: () -> Unit,
    onStay: () -> Unit
) {
    // Tapping outside or pressing back counts as staying, because onDismissRequest is wired to
    // onStay.
    AlertDialog(
        onDismissRequest = onStay,
        confirmButton = {
            TextButton(
                onClick = onExit,
                modifier = Modifier.height(touchTargetMin)
            ) {
                Text("Выйти", fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(
                onClick = onStay,
                modifier = Modifier.height(touchTargetMin)
            ) {
                Text("Остаться")
            }
        },
        title = { Text("Выйти из приложения?") },
        text = { Text("Заказ не отменится — приложение просто закроется.") },
        containerColor = taxiSurface,
        titleContentColor = Color.White,
        textContentColor = taxiMuted
    )
}
