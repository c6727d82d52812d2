/*
 * Places taxi orders from Compose state holders: each function turns on the loading flag, clears
 * the error and launches a coroutine that runs the network call on the IO dispatcher. A successful
 * result goes into currentRide and the tab switches to ORDERS. An ApiException shows its own
 * message, and any other exception shows a fixed connection-lost message. The finally block always
 * clears loading.
 */
package ru.landetra.passenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.ApiException
import ru.landetra.passenger.data.DiscountBalance
import ru.landetra.passenger.data.FavoriteRoute
import ru.landetra.passenger.data.LocationTracker
import ru.landetra.passenger.data.Ride

// Places a new order from the form fields; on success switches to the orders tab and reloads data.
internal fun submitOrder(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ApiClient,
    selectedClass: String,
    deviceLocation: LocationTracker,
    pickup: MutableState<String>,
    isOpenEnded: MutableState<Boolean>,
    dropoff: MutableState<String>,
    comment: MutableState<String>,
    pickupPoint: MutableState<Pair<Double, Double>?>,
    dropoffPoint: MutableState<Pair<Double, Double>?>,
    pickupUsedLocation: MutableState<Boolean>,
    selectedDiscount: MutableState<Int>,
    viaAddress: MutableState<String>,
    viaPoint: MutableState<Pair<Double, Double>?>,
    currentRide: MutableState<Ride?>,
    tab: MutableState<TaxiTab>,
    history: MutableState<List<Ride>>,
    favorites: MutableState<List<FavoriteRoute>>,
    discountBalance: MutableState<DiscountBalance?>,
) {
    // Loading is set and the error cleared before the launch, so the UI changes at once, even
    // before the coroutine starts.
    loading.value = true
    error.value = null
    scope.launch {
        try {
            // createRide reads the form states off the main thread, and currentRide changes only
            // if it returns without throwing.
            currentRide.value = withContext(Dispatchers.IO) {
                createRide(api, selectedClass, deviceLocation, pickup, isOpenEnded, dropoff, comment, pickupPoint, dropoffPoint, pickupUsedLocation, selectedDiscount, viaAddress, viaPoint)
            }
            // The chosen discount is reset only after a successful order, so a failed attempt
            // keeps it for a retry.
            selectedDiscount.value = 0
            tab.value = TaxiTab.ORDERS
            // The refresh runs only after the new ride is stored and the tab switched.
            refresh(scope, api, currentRide, history, favorites, discountBalance, error)
        } catch (e: ApiException) {
            // This clause comes before the generic Exception one, so API errors show their own
            // message.
            error.value = e.message
        } catch (e: Exception) {
            error.value = "Связь пропала — данные обновятся автоматически, когда она вернётся"
        } finally {
            loading.value = false
        }
    }
}

// Re-orders a saved favorite route with the given discount and refreshes the discount balance.
private fun orderFavorite(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    api: ApiClient,
    currentRide: MutableState<Ride?>,
    favoriteDiscount: MutableState<Map<String, Int>>,
    discountBalance: MutableState<DiscountBalance?>,
    tab: MutableState<TaxiTab>,
    favorite: FavoriteRoute,
    discount: Int,
) {
    loading.value = true
    error.value = null
    scope.launch {
        try {
            currentRide.value = withContext(Dispatchers.IO) { placeFavoriteOrder(api, favorite, discount) }
            // The favorite's entry is removed from the per-favorite discount map only after the
            // order succeeds.
            favoriteDiscount.value -= favorite.id
            // Keep the previous balance if it cannot be reloaded
            discountBalance.value = runCatching {
                // A failed balance reload does not fail the order: runCatching swallows it.
                withContext(Dispatchers.IO) { loadDiscountBalance(api) }
            }.getOrDefault(discountBalance.value)
            tab.value = TaxiTab.ORDERS
            // The sound plays only after the order and tab switch succeed.
            SoundNotifier.notifyEvent(context, 300L)
            error.value = null
        } catch (e: ApiException) {
            error.value = e.message
        } catch (e: Exception) {
            error.value = "Связь пропала — данные обновятся автоматически, когда она вернётся"
        } finally {
            loading.value = false
        }
    }
}
