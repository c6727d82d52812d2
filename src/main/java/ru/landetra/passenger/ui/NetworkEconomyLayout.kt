/*
 * Wraps screen content in a column with a header button showing whether economy networking is
 * active, an optional hint line, and the content filling the remaining height. Its flags are read
 * from NetworkQuality, refreshed by a polling loop and by the dialog's switch. Tapping the header
 * opens a dialog where the user can keep economy mode on permanently or open the system network
 * settings.
 */
package ru.landetra.passenger.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.landetra.passenger.data.NetworkQuality

@Composable
fun NetworkEconomyLayout(
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    // Each flag is seeded synchronously from NetworkQuality so the first frame shows current
    // values instead of waiting for the loop. remember keeps them across recompositions.
    val manual = remember { mutableStateOf(NetworkQuality.manualEconomy(ctx)) }
    val slow = remember { mutableStateOf(NetworkQuality.isSlow(ctx)) }
    // Starts false, so the hint line can appear only after a loop pass reports that a 2G
    // suggestion applies.
    val suggestFallback = remember { mutableStateOf(false) }
    val showDetails = remember { mutableStateOf(false) }

    // Poll the network state every two seconds while the layout is shown
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It ends when the effect's coroutine is cancelled as the
        // composable leaves composition, which also interrupts the delay.
        while (true) {
            manual.value = NetworkQuality.manualEconomy(ctx)
            slow.value = NetworkQuality.isSlow(ctx)
            // Only this flag controls whether the hint text below the header row is shown.
            suggestFallback.value = NetworkQuality.shouldSuggest2G(ctx)
            delay(2000)
        }
    }

    Column {
        Row(
            Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = { showDetails.value = true }) {
                // The label follows slow rather than manual, so it reflects economy mode whether
                // it was switched on by hand or by the automatic check.
                Text(
                    if (slow.value) "Связь: экономия LTE/2G" else "Связь: обычный режим",
                )
            }
        }
        if (suggestFallback.value) {
            Text(
                "Сервер не отвечает. Экономичный режим уже проверен. " +
                    "Если у оператора работает 2G, выберите его в настройках сети.",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // weight(1f) gives the content all the height left after the header row and the optional
        // hint.
        Box(Modifier.weight(1f)) { content() }
    }

    // The dialog is composed outside the Column, so it does not take space in the layout above.
    if (showDetails.value) {
        AlertDialog(
            onDismissRequest = { showDetails.value = false },
            title = { Text("Режим связи на LTE / 4G") },
            text = {
                Column {
                    Text(
                        "Экономичный режим работает и на LTE: запросы последовательно, уведомления опросом, " +
                            "карта из памяти. После ошибок включается автоматически.",
                    )
                    Row {
                        Text("Включить постоянно", Modifier.weight(1f))
                        // Toggling writes the setting through NetworkQuality, then re-reads isSlow
                        // immediately so the header label changes without waiting up to two
                        // seconds for the next poll.
                        Switch(
                            checked = manual.value,
                            onCheckedChange = { on ->
                                manual.value = on
                                NetworkQuality.setManualEconomy(ctx, on)
                                slow.value = NetworkQuality.isSlow(ctx)
                            },
                        )
                    }
                    Text(
                        "Если LTE полностью блокирует сервер, экономия не снимает блокировку. " +
                            "Можно вручную выбрать «Только 2G / GSM» в настройках SIM. " +
                            "Доступность настройки зависит от телефона и оператора. " +
                            "2G менее защищён, чем современные сети; после ограничений верните обычный режим.",
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        // If starting the roaming settings screen throws, the general wireless
                        // settings screen is tried instead. A second failure is swallowed, and the
                        // dialog stays open either way.
                        ctx.startActivity(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS))
                    }.onFailure {
                        runCatching {
                            ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                        }
                    }
                }) { Text("Настройки сети") }
            },
            dismissButton = {
                TextButton(onClick = { showDetails.value = false }) { Text("OK") }
            },
        )
    }
}
