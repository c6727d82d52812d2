/*
 * Renders the end-of-ride receipt as a scrollable stack of cards for the route, the price
 * breakdown and the driver, with a "Готово" button fixed below the scroll area. Every amount
 * arrives in kopecks and is shown as whole rubles using integer division, so any remainder under
 * 100 kopecks is dropped. The preferred-driver card holds no state of its own: the caller supplies
 * preferred and preferredLoading, and one onTogglePreferred callback serves both saving and
 * removing the driver.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.landetra.passenger.data.Ride

/**
 * While preferredLoading is true, whichever toggle button is showing is disabled and shows a
 * progress label, so further taps cannot fire until the caller clears the flag.
 */
@Composable
fun RideReceiptScreen(
    ride: Ride,
    preferred: Boolean,
    preferredLoading: Boolean,
    onTogglePreferred: () -> Unit,
    onClose: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(taxiBackground).navigationBarsPadding()) {
        // weight(1f) gives this inner column all the height left after the bottom button box, so
        // only the receipt content scrolls and "Готово" stays visible.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
        ) {
            Text("Поездка завершена", color = taxiGreen, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(14.dp))
            TaxiCard {
                ReceiptLabel("Откуда")
                Text(ride.pickupAddress, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // A null or blank via address skips the whole block, including its spacer.
                ride.viaAddress?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(8.dp))
                    ReceiptLabel("Промежуточный адрес")
                    Text(it, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                }
                Spacer(Modifier.height(10.dp))
                ReceiptLabel("Куда")
                Text(ride.dropoffLabel, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(12.dp))
            TaxiCard {
                ReceiptLabel("Итого")
                Spacer(Modifier.height(4.dp))
                // Integer division truncates, so 12345 kopecks is shown as 123 ₽.
                BigValue("${ride.totalPriceKopecks / 100} ₽")
                Spacer(Modifier.height(10.dp))
                // The label uses the same flags as the footnote below, and ReceiptPriceLine draws
                // nothing when the base price is zero.
                ReceiptPriceLine(
                    if (ride.isOpenEnded || ride.priceRecalculated) "Пробег по маршруту поездки" else "Поездка",
                    ride.basePriceKopecks,
                )
                if (ride.waitingCharge > 0L) {
                    // Minutes are floored, so 119 seconds shows as 1 мин while the charge itself
                    // is printed unchanged.
                    val waitingMinutes = ride.waitingSeconds / 60
                    ReceiptPriceLine("Ожидание на подаче · $waitingMinutes мин", ride.waitingCharge)
                }
                if (ride.tripWaitingCharge > 0L) {
                    val tripWaitingMinutes = ride.tripWaitingSeconds / 60
                    ReceiptPriceLine("Ожидание в пути · $tripWaitingMinutes мин", ride.tripWaitingCharge)
                }
                if (ride.discountTotalKopecks > 0L) {
                    // The discount is passed as a negative amount so that ReceiptPriceLine prints
                    // it with a minus sign.
                    ReceiptPriceLine("Скидка ${ride.discountPercent}%", -ride.discountTotalKopecks)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = when {
                        // isOpenEnded is checked first and wins when priceRecalculated is also
                        // true, which matches the base-line label above.
                        ride.isOpenEnded ->
                            "Стоимость рассчитана по факту поездки: пробег и время."
                        ride.priceRecalculated -> "Стоимость пересчитана по маршруту, которым вы ехали."
                        else -> "Стоимость поездки по тарифу."
                    },
                    color = taxiMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(12.dp))
            TaxiCard {
                ReceiptLabel("Водитель")
                Text(
                    ride.driverName?.takeIf { it.isNotBlank() } ?: "Водитель",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Only null hides the car summary, so an empty string still adds the spacer and an
                // empty text.
                ride.driverCarSummary?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(it, color = taxiMuted, style = MaterialTheme.typography.bodyLarge)
                }
                Spacer(Modifier.height(12.dp))
                // The branch decides whether the same callback is offered as a secondary "remove"
                // button or a primary "save" button.
                if (preferred) {
                    Text(
                        "Водитель в ваших предпочитаемых: его заказы приходят ему первыми.",
                        color = taxiMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    TaxiSecondaryButton(
                        label = if (preferredLoading) "Убираем…" else "Убрать",
                        enabled = !preferredLoading,
                        onClick = onTogglePreferred,
                    )
                } else {
                    Text(
                        "Отметьте водителя — и в следующий раз заказ сначала предложат ему.",
                        color = taxiMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    TaxiButton(
                        label = if (preferredLoading) "Сохраняем…" else "Сохранить",
                        enabled = !preferredLoading,
                        onClick = onTogglePreferred,
                    )
                }
            }
        }
        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), contentAlignment = Alignment.TopStart) {
            // Closing only calls onClose; the receipt itself changes nothing.
            TaxiButton("Готово", onClick = onClose)
        }
    }
}

@Composable
private fun ReceiptLabel(text: String) {
    Text(text, color = taxiMuted, style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun ReceiptPriceLine(label: String, amountKopecks: Long) {
    // A zero amount renders nothing, so callers can pass optional charges without their own
    // checks.
    if (amountKopecks == 0L) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = taxiMuted, style = MaterialTheme.typography.bodyMedium)
        Text(
            if (amountKopecks < 0) "−${-amountKopecks / 100} ₽" else "${amountKopecks / 100} ₽",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The receipt's large total line. */
@Composable
private fun BigValue(text: String) {
    Text(text, color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineLarge)
}
