/*
 * Small cards of the active-ride screens: the driver-search card with the map button, the chat
 * preview card (one function for both the ride screen and the ride map, which name its text and
 * flags differently), and the dialog that picks how many percent of the accumulated discount to
 * apply. Also the shared pressClick and pressScale modifiers the round map and chat buttons use.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.landetra.passenger.data.DiscountBalance
import ru.landetra.passenger.data.Ride

/** Нажатие с откликом для своих кнопок, нарисованных без Button/Surface. */
fun Modifier.pressClick(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(enabled = enabled, role = Role.Button, onClick = onClick)

/** Кнопка чуть сжимается, пока её держат. */
fun Modifier.pressScale(interactionSource: MutableInteractionSource, enabled: Boolean = true): Modifier = composed {
    val pressed by interactionSource.collectIsPressedAsState()
    scale(if (enabled && pressed) 0.94f else 1f)
}

/** Статус поиска или подачи машины, водитель и кнопка карты. */
@Composable
fun DriverSearchCard(ride: Ride, onOpenMap: () -> Unit, modifier: Modifier = Modifier) {
    TaxiCard(modifier) {
        Text(ride.statusLabel, color = taxiGreen, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // While searching, the progress line; once a driver is named, the driver, car and ETA.
        val lines = if (ride.isSearching) {
            listOfNotNull(ride.searchProgressLabel)
        } else {
            listOfNotNull(ride.driverName?.takeIf { it.isNotBlank() }, ride.driverCarSummary, ride.driverEtaLabel)
        }
        lines.forEach {
            Spacer(Modifier.height(4.dp))
            Text(it, color = taxiMuted, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(12.dp))
        TaxiSecondaryButton("Показать на карте", onClick = onOpenMap)
    }
}

/**
 * Последнее сообщение чата поездки. The ride screen passes message and highlighted, the ride map
 * passes text and canChat; a highlighted card gets a yellow border.
 */
@Composable
fun RideChatPreviewCard(
    message: String = "",
    unreadCount: Int = 0,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    text: String = message,
    canChat: Boolean = true,
) {
    TaxiCard(
        modifier.pressClick(onClick = onClick),
        borderColor = if (highlighted) taxiYellow else TaxiDivider,
        elevation = 0.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (canChat) "Чат с водителем" else "Чат закрыт",
                    color = if (canChat) taxiGreen else taxiMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(text, color = Color.White, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (unreadCount > 0) {
                Text(
                    unreadCount.toString(),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(taxiDanger, RoundedCornerShape(12.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                )
            }
        }
    }
}

/**
 * Выбор скидки: проценты шагом stepPercent до применимой части баланса (не больше maxPercent).
 * onConfirm gets the chosen percent; activeRideKm is the route length, 0 when unknown.
 */
@Composable
fun DiscountDialog(
    balance: DiscountBalance,
    activeRideKm: Int,
    onConfirm: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val top = minOf(balance.applicablePercent, balance.maxPercent)
    val options = if (balance.stepPercent > 0 && top > 0) (balance.stepPercent..top step balance.stepPercent).toList() else emptyList()
    var chosen by remember { mutableStateOf(options.lastOrNull() ?: 0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = taxiSurface,
        title = { Text("Накопительная скидка", color = Color.White, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(
                    "Накоплено ${balance.percent}%. Скидка действует на поездку до 10 км.",
                    color = taxiMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (activeRideKm > 10) {
                    Text("Маршрут около $activeRideKm км — длиннее 10 км.", color = taxiDanger, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    options.forEach { percent ->
                        FilterChip(
                            selected = chosen == percent,
                            onClick = { chosen = percent },
                            label = { Text("$percent%") },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = taxiYellow, selectedLabelColor = taxiBlack),
                            border = BorderStroke(1.dp, taxiOutline),
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(chosen) }, enabled = chosen > 0) {
                Text("Применить", color = taxiGreen, style = MaterialTheme.typography.labelLarge)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена", color = taxiMuted, style = MaterialTheme.typography.labelLarge) }
        },
    )
}
