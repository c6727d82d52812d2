/*
 * Draws the body of a price card inside a column. It starts with a header row holding a bold title
 * and an outlined badge, then shows a commission note and a separator. After that comes one status
 * block chosen from shared state, and last an optional button that saves the route as a favorite.
 * All input arrives as MutableState holders passed to the constructor, and reading their values
 * during invoke makes the card recompose when any of them changes. The status block picks, in this
 * order, a calculating message, the quote details, a failure message or an entry hint. The
 * openEnded flag switches the wording between a metered ride and a fixed price, and it also hides
 * the favorite button.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.Pair
import ru.landetra.passenger.data.FavoriteDraft
import ru.landetra.passenger.data.RidePricing

/**
 * Content of the home screen's price card: tariff header, the current quote (or a hint),
 * and the action for saving a fixed-destination route as a favorite.
 */
internal class TaxiCardContent(
    private val openEnded: MutableState<Boolean>,
    private val quoting: MutableState<Boolean>,
    private val quote: MutableState<RidePricing?>,
    private val pickup: MutableState<String>,
    private val dropoff: MutableState<String>,
    private val pickupPoint: MutableState<Pair<Double, Double>?>,
    private val dropoffPoint: MutableState<Pair<Double, Double>?>,
    private val favoriteDraft: MutableState<FavoriteDraft?>,
    private val favoriteTitle: MutableState<String>,
    private val saveFavoriteVisible: MutableState<Boolean>
) {

    /**
     * Runs as the column's content lambda: the caller passes its ColumnScope, for example
     * TaxiCard { cardContent(this) }.
     */
    @Composable
    operator fun invoke(taxiCard: ColumnScope) {
            // The row spans the full width, pushes its two children to opposite edges and centres
            // them vertically.
            // Header title on the left, tariff badge on the right
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // Left child of the row: the bold white title text.
            Text("Основной", color = Color.White, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium)
            // Right child of the row: a badge surface with 10 dp rounded corners and a 1 dp
            // outline border.
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = taxiSurfaceHigh, border = BorderStroke(1.dp, taxiOutline)
            ) {
                Text("Тариф", Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = Color.White, style = MaterialTheme.typography.labelMedium)
            }
            }
            Spacer(Modifier.height(8.dp))
            // The commission note says either that a metered total comes at the end or that the
            // price is known in advance, depending on openEnded.
            Text(
                if (openEnded.value) "Без комиссии. Итог посчитает таксометр в конце поездки." else "Без комиссии. Цена известна до заказа.",
                color = taxiMuted,
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(10.dp))
            TaxiSeparator()
            Spacer(Modifier.height(10.dp))
            // Exactly one status branch runs, checked in order; switching branches replaces the
            // emitted content instead of mixing it with the old content.
            if (quoting.value) {
                Text("Считаем стоимость…", color = taxiMuted,
                    style = MaterialTheme.typography.bodyLarge)
            } else if (quote.value != null) {
                // The null check above makes this value non-null; it is read again from the state.
                val ridePricing = quote.value!!
                if (openEnded.value) {
                    // Open-ended rides show finalPrice as a starting price, followed by the meter
                    // rates when the quote carries them.
                    Text("От ${ridePricing.finalPrice} ₽ · по таксометру", color = taxiMuted,
                        style = MaterialTheme.typography.bodyLarge)
                    val meter = ridePricing.meter
                    if (meter != null) {
                        // Prices come in kopecks, distances in metres
                        val builder = StringBuilder()
                        // Integer division truncates to whole units. For example, baseFare 15050
                        // and perKm 2599 produce 150 and 25 in this line.
                        builder.append(
                            "Посадка ${meter.baseFare / 100} ₽ + ${meter.perKm / 100} ₽/км по городу")
                        // The highway part appears only when the intercity rate is positive. For
                        // example, intercityFromM 25500 shows as 25 km and perKmIntercity 3000
                        // shows as 30 per km.
                        if (meter.perKmIntercity > 0) {
                            builder.append(
                                ", с ${meter.intercityFromM / 1000} км — ${meter.perKmIntercity / 100} ₽/км по трассе"
                            )
                        }
                        // The per-minute rate is always appended last, after the optional highway
                        // part.
                        builder.append(" + ${meter.perMinute / 100} ₽/мин")
                        Text(builder.toString(), color = taxiMuted,
                            style = MaterialTheme.typography.bodyMedium)
                        // Only a positive free distance is shown, and its text comes from
                        // formatFreeDistance.
                        if (meter.freeDistanceM > 0) {
                            Text("${formatFreeDistance(meter.freeDistanceM)} входит в посадку — дальше по счётчику",
                                color = taxiMuted,
                                style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                } else {
                    // Fixed-price rides show finalPrice as the tariff price, with no meter
                    // details.
                    Text("Цена по тарифу: ${ridePricing.finalPrice} ₽", color = taxiMuted,
                        style = MaterialTheme.typography.bodyLarge)
                }
                // Only the first note is shown, and an empty list shows nothing.
                val firstNote = ridePricing.notes.firstOrNull()
                if (firstNote != null) {
                    Text(firstNote, color = taxiMuted,
                        style = MaterialTheme.typography.bodyMedium)
                }
                // Listed price reasons take precedence. The auction line appears only when there
                // are no reasons and the multiplier is above 1.0; otherwise nothing is shown.
                if (!ridePricing.priceReasons.isEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text("Почему цена выше", color = Color.White, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium)
                    for (reason in ridePricing.priceReasons) {
                        Text(reason, color = taxiMuted,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                } else if (ridePricing.auctionMultiplier > 1.0) {
                    // Missing demand or supply counts display as 0, and the surge is truncated to
                    // whole roubles, so 12345 kopecks shows as 123.
                    val demandCount = ridePricing.demandCount ?: 0
                    val supplyCount = ridePricing.supplyCount ?: 0
                    val auctionSurgeRoubles = ridePricing.auctionSurgeKopecks / 100
                    // The multiplier is rounded to two decimals, so 1.257 becomes 1.26. The format
                    // follows the default locale, so the decimal separator may be a comma on some
                    // devices.
                    val multiplier = "%.2f".format(ridePricing.auctionMultiplier)
                    Text("Спрос выше предложения: $demandCount заказ(ов) и $supplyCount машин рядом — надбавка $auctionSurgeRoubles ₽ (×$multiplier)",
                        color = taxiMuted,
                        style = MaterialTheme.typography.bodyMedium)
                }
            } else if (pickup.value.trim().length >= 3 && (openEnded.value || dropoff.value.trim().length >= 3)) {
                Text("Не удалось рассчитать стоимость. Измените адрес и повторите.",
                    color = taxiMuted,
                    style = MaterialTheme.typography.bodyMedium)
            } else {
                // Hint shown before the addresses are entered: open-ended rides ask only for the
                // pickup, and fixed rides ask for both addresses.
                Text(
                    if (openEnded.value) "Укажите адрес подачи — стоимость посчитает таксометр." else "Укажите адреса подачи и назначения — цена рассчитается автоматически.",
                    color = taxiMuted,
                    style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(4.dp))
            // The save-favorite button appears only for fixed-destination rides whose dropoff is
            // not blank.
            if (!openEnded.value && !dropoff.value.isBlank()) {
                // The click handler is created once and stored in the composition, and later
                // passes get the same instance back. It captures the state holders rather than
                // their values, so a click reads the addresses and points as they are at that
                // moment.
                val saveCurrentFavorite = remember {
                    {
                        openSaveCurrentFavorite(openEnded, dropoff, pickup, pickupPoint, dropoffPoint,
                            favoriteDraft, favoriteTitle, saveFavoriteVisible)
                    }
                }
                // A click runs the remembered handler.
                TextButton(saveCurrentFavorite) {
                    Text("Сохранить в избранное", color = taxiGreen, style = MaterialTheme.typography.labelLarge)
                }
            }
    }
}

/** Free distance for the card: 800 gives "800 м", 1500 gives "1,5 км", 2000 gives "2 км". */
fun formatFreeDistance(meters: Int): String =
    if (meters < 1000) "$meters м"
    else if (meters % 1000 == 0) "${meters / 1000} км"
    else "${meters / 1000},${meters % 1000 / 100} км"
