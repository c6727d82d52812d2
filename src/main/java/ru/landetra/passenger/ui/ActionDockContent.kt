/*
 * Builds the bottom dock of the ride order screen: a price summary on the left and an order button
 * on the right, split evenly across one row. The function returns a composable lambda that
 * captures the state holders it is given. The left column reads quoting, openEnded and the
 * discount state to choose one of three displays. The button hands every holder to submitOrder,
 * which can write back into them. Pricing is a plain value, so the lambda always shows the pricing
 * it was built with, and a new quote needs a freshly built lambda.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.DiscountBalance
import ru.landetra.passenger.data.FavoriteRoute
import ru.landetra.passenger.data.LocationTracker
import ru.landetra.passenger.data.Ride
import ru.landetra.passenger.data.RidePricing

/**
 * Returns a ColumnScope lambda instead of drawing directly, so the caller decides which Column
 * hosts the dock.
 */
internal fun actionDockContent(
    pricing: RidePricing?,
    scope: CoroutineScope,
    api: ApiClient,
    locationTracker: LocationTracker,
    quoting: MutableState<Boolean>,
    openEnded: MutableState<Boolean>,
    discountBalance: MutableState<DiscountBalance>,
    selectedDiscount: MutableState<Int>,
    discountDialogVisible: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    vehicleClass: String,
    pickup: MutableState<String>,
    dropoff: MutableState<String>,
    comment: MutableState<String>,
    pickupPoint: MutableState<Pair<Double, Double>?>,
    dropoffPoint: MutableState<Pair<Double, Double>?>,
    pickupAuto: MutableState<Boolean>,
    via: MutableState<String>,
    viaPoint: MutableState<Pair<Double, Double>?>,
    current: MutableState<Ride?>,
    tab: MutableState<TaxiTab>,
    history: MutableState<List<Ride>>,
    favorites: MutableState<List<FavoriteRoute>>
): @Composable ColumnScope.() -> Unit = {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                // Quoting wins over pricing, so while a new quote is pending any earlier price
                // stays hidden behind the progress text.
                if (quoting.value) {
                    Text("Считаем стоимость…", color = taxiMuted, style = MaterialTheme.typography.bodySmall)
                } else if (pricing != null) {
                    // In open-ended (meter) mode the label changes and the price gets an "от "
                    // prefix, so a finalPrice of 450 shows "от 450 ₽" instead of "450 ₽".
                    Text(if (openEnded.value) "По таксометру" else "Стоимость", color = taxiMuted, style = MaterialTheme.typography.labelSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The badge appears only when the balance reports a discount. Tapping it
                        // just sets discountDialogVisible, and whatever code reads that flag shows
                        // the dialog.
                        if (discountBalance.value.hasDiscount) {
                            DiscountBadge(discountBalance.value, selectedDiscount.value, { discountDialogVisible.value = true })
                        }
                        Text(
                            (if (openEnded.value) "от " else "") + "${pricing.finalPrice} ₽",
                            color = taxiGreen,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Black
                        )
                    }
                } else {
                    // With no pricing and no quote pending, the prompt asks only for the pickup
                    // address in open-ended mode and for both addresses otherwise.
                    Text(
                        if (openEnded.value) "Укажите адрес подачи" else "Укажите адреса",
                        color = taxiMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The button is enabled only when a price exists and no quote is in flight. Loading is
            // passed separately to the button. Both children use weight(1f), so they share the
            // width equally after the 12dp gap.
            TaxiButton("Заказать", pricing != null && !quoting.value, loading.value, Modifier
                .weight(1f)
                .height(56.dp)) {
                // Every holder is passed by reference so submitOrder can update loading, error,
                // the current ride, tab, history, favorites and discount state. The pricing value
                // itself is not passed.
                submitOrder(
                    scope = scope,
                    loading = loading,
                    error = error,
                    api = api,
                    selectedClass = vehicleClass,
                    deviceLocation = locationTracker,
                    pickup = pickup,
                    isOpenEnded = openEnded,
                    dropoff = dropoff,
                    comment = comment,
                    pickupPoint = pickupPoint,
                    dropoffPoint = dropoffPoint,
                    pickupUsedLocation = pickupAuto,
                    selectedDiscount = selectedDiscount,
                    viaAddress = via,
                    viaPoint = viaPoint,
                    currentRide = current,
                    tab = tab,
                    history = history,
                    favorites = favorites,
                    discountBalance = discountBalance
                )
            }
        }
    }
