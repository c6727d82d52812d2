/*
 * Renders the passenger's active-ride screen in Compose: a price banner on top, an optional card
 * offering the accumulated discount, the driver-search card, and a chat area once a driver is
 * named. PriceBanner hands off to MeterBanner while an open-ended ride is in progress, so a
 * running meter replaces the fixed-price layout. Every money field is divided by 100 and shown as
 * whole rubles, so any kopeck remainder is dropped. RideDiscountCard keeps its own
 * dialog-visibility state and passes the confirmed amount up through onApply. The caller owns the
 * applying flag and sets it back to false when it is done.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.landetra.passenger.data.DiscountBalance
import ru.landetra.passenger.data.Ride

/** Поиск водителя и цена во время активной поездки. */
@Composable
fun ActiveRideScreen(
    ride: Ride,
    onOpenMap: () -> Unit,
    modifier: Modifier = Modifier,
    balance: DiscountBalance = DiscountBalance(0, 20, 10),
    applying: Boolean = false,
    onApply: (Int) -> Unit = {},
    onChat: () -> Unit = {},
    unread: Int = 0,
    chatMessage: String? = null,
    chatHighlighted: Boolean = false,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        PriceBanner(ride = ride)
        // Скидку во время поездки показываем, только если она накоплена
        // и к этой поездке ещё не применена.
        if (balance.hasDiscount && !ride.hasDiscount &&
            ride.status != "completed" && ride.status != "cancelled"
        ) {
            // The spacer sits inside the branch, so no gap is left when the discount card is
            // hidden.
            Spacer(Modifier.height(12.dp))
            RideDiscountCard(balance = balance, applying = applying, onApply = onApply)
        }
        Spacer(Modifier.height(14.dp))
        DriverSearchCard(ride = ride, onOpenMap = onOpenMap)
        val driverName = ride.driverName
        // Chat appears only when the driver name is not null or blank and the ride is neither
        // completed nor cancelled. For example, a cancelled ride that still has a driver name
        // shows no chat.
        if (!driverName.isNullOrBlank() &&
            ride.status != "completed" && ride.status != "cancelled"
        ) {
            Spacer(Modifier.height(10.dp))
            // The preview card and its 8dp spacer appear only for a non-blank message. The chat
            // button below is always shown inside this branch, and both call the same onChat.
            chatMessage
                ?.takeIf { it.isNotBlank() }
                ?.let { preview ->
                    RideChatPreviewCard(
                        message = preview,
                        highlighted = chatHighlighted,
                        unreadCount = unread,
                        onClick = onChat,
                    )
                    Spacer(Modifier.height(8.dp))
                }
            // Unread count 3 gives "Чат · 3". Zero or a negative count gives plain "Чат".
            TaxiSecondaryButton(
                text = if (unread > 0) "Чат · $unread" else "Чат",
                onClick = onChat,
            )
        }
    }
}

@Composable
private fun RideDiscountCard(
    balance: DiscountBalance,
    applying: Boolean,
    onApply: (Int) -> Unit,
) {
    // The dialog flag lives only while this card is composed. If the parent condition hides the
    // card, the flag resets to false.
    var visible by remember { mutableStateOf(false) }
    TaxiCard(elevation = 0.dp) {
        Column(Modifier.padding(18.dp)) {
            Text(
                text = "Накопительная скидка",
                color = taxiGreen,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Накоплено ${balance.percent}% · можно применить к этой " +
                    "поездке (до 10 км), пока она не завершена.",
                color = taxiMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(10.dp))
            // Clicking only opens the dialog, and the discount is applied on confirm. While
            // applying is true, the button is disabled and shows "Применяем…", so no new dialog
            // can be opened.
            TextButton(
                onClick = { visible = true },
                enabled = !applying,
                modifier = Modifier.height(touchTargetMin),
            ) {
                Text(
                    text = if (applying) "Применяем…" else "Применить",
                    color = taxiGreen,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
    if (visible) {
        // onConfirm closes the dialog before forwarding the amount, and dismissing closes it
        // without calling onApply.
        DiscountDialog(
            balance = balance,
            activeRideKm = 0,
            onConfirm = { amount ->
                visible = false
                onApply(amount)
            },
            onDismiss = { visible = false },
        )
    }
}

/** Полоса с текущей ценой поездки: тариф или показания таксометра. */
@Composable
fun PriceBanner(ride: Ride, modifier: Modifier = Modifier) {
    // Only an open-ended ride with status "in_progress" gets the meter layout. Open-ended rides in
    // any other status stay on this card with the "по таксометру" wording.
    if (ride.isOpenEnded && ride.status == "in_progress") {
        MeterBanner(ride = ride, modifier = modifier)
        return
    }
    // Integer division truncates, so 12999 kopecks shows as 129 ₽.
    val totalRub = ride.totalPriceKopecks / 100
    val waitingRub = ride.waitingCharge / 100
    val tripWaitingRub = ride.tripWaitingCharge / 100
    val baseRub = ride.basePriceKopecks / 100
    TaxiCard(modifier, taxiYellow, taxiYellow, 0.dp) {
        Column(Modifier.padding(18.dp)) {
            Text(
                text = if (ride.isOpenEnded) "Стоимость по таксометру" else "Стоимость поездки",
                color = taxiBlack,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            // An open-ended ride with no positive metered total shows a text placeholder.
            // Otherwise the headline is totalRub, taken from totalPriceKopecks.
            Text(
                text = if (ride.isOpenEnded && ride.meteredTotalKopecks <= 0) {
                    "по таксометру"
                } else {
                    "$totalRub ₽"
                },
                color = taxiBlack,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Black,
            )
            // The breakdown appears only if a waiting charge is at least one ruble after
            // truncation, so a charge of 50 is hidden. For base 30000, waiting 4000 and trip
            // waiting 0, it reads "тариф 300 ₽ + ожидание 40 ₽".
            if (waitingRub > 0 || tripWaitingRub > 0) {
                Spacer(Modifier.height(4.dp))
                val parts = buildList {
                    if (waitingRub > 0) add("ожидание $waitingRub ₽")
                    if (tripWaitingRub > 0) add("ожидание в пути $tripWaitingRub ₽")
                }
                Text(
                    text = "тариф $baseRub ₽ + ${parts.joinToString(" + ")}",
                    color = taxiBlack,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The discount line uses discountTotalKopecks, also truncated to rubles.
            if (ride.hasDiscount) {
                Spacer(Modifier.height(4.dp))
                val discountRub = ride.discountTotalKopecks / 100
                Text(
                    text = "Скидка ${ride.discountPercent}%: −$discountRub ₽",
                    color = taxiBlack,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (ride.isOpenEnded) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Итог зависит от пройденного пути и времени — посчитаем при завершении.",
                    color = taxiBlack,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // This flag and routeChangedByDriver are checked independently, so both notes can
            // appear together.
            if (ride.priceRecalculated) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Стоимость пересчитана по маршруту поездки.",
                    color = taxiBlack,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (ride.routeChangedByDriver) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Водитель выбрал другой маршрут. Цена поездки не меняется.",
                    color = taxiBlack,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun MeterBanner(ride: Ride, modifier: Modifier = Modifier) {
    val totalRub = ride.meteredTotalKopecks / 100
    // Distance comes first from the ride's metered value, then from the meter, then defaults to 0.
    // It is kept as a Double for one decimal, so 12340 m shows as 12.3 км.
    val km = (ride.meteredDistanceM ?: ride.meter?.distanceM ?: 0) / 1000.0
    // Seconds are truncated to whole minutes, so 119 s shows as 1 мин.
    val minutes = (ride.meteredDurationS ?: ride.meter?.durationS ?: 0) / 60
    val perKmRub = (ride.meter?.perKm ?: 0) / 100
    val perKmIntercityRub = (ride.meter?.perKmIntercity ?: 0) / 100
    // The intercity threshold is also truncated, so 25500 m shows as 25 км.
    val intercityFromKm = (ride.meter?.intercityFromM ?: 0) / 1000
    val perMinRub = (ride.meter?.perMinute ?: 0) / 100

    TaxiCard(modifier, taxiYellow, taxiYellow, 0.dp) {
        Column(Modifier.padding(18.dp)) {
            Text(
                text = "Таксометр",
                color = taxiBlack,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "$totalRub ₽",
                color = taxiBlack,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(4.dp))
            // The format call uses the default locale, so the decimal separator may be a comma.
            Text(
                text = "%.1f км · %d мин".format(km, minutes),
                color = taxiBlack,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (ride.hasDiscount) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Скидка ${ride.discountPercent}% — учтём при завершении поездки",
                    color = taxiBlack,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The tariff line shows only when the per-km or per-minute rate is at least one ruble.
            // The intercity wording is used only when the intercity rate is also positive.
            if (perKmRub > 0 || perMinRub > 0) {
                Text(
                    text = if (perKmIntercityRub > 0) {
                        "$perKmRub ₽/км в городе · $perKmIntercityRub ₽/км с $intercityFromKm км · $perMinRub ₽/мин"
                    } else {
                        "$perKmRub ₽/км · $perMinRub ₽/мин"
                    },
                    color = taxiBlack,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The free-distance note is nested inside the tariff block, so it never appears
                // without the tariff line.
                if ((ride.meter?.freeDistanceM ?: 0) > 0) {
                    Text(
                        text = formatFreeDistance(ride.meter?.freeDistanceM ?: 0) + " входит в посадку",
                        color = taxiBlack,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
