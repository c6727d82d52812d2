/*
 * Wraps a cancel button for the ride screen as a callable object. Its constructor captures the
 * coroutine scope, the API client, the ride to cancel and the mutable screen states. Its invoke
 * renders a TaxiButton whose loading flag mirrors loading.value, and a click hands all of the
 * captured values to cancelRide.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.DiscountBalance
import ru.landetra.passenger.data.FavoriteRoute
import ru.landetra.passenger.data.Ride

class CancelRideButton(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val activeRide: Ride?,
    private val loading: MutableState<Boolean>,
    private val current: MutableState<Ride?>,
    private val history: MutableState<List<Ride>>,
    private val favorites: MutableState<List<FavoriteRoute>>,
    private val discountBalance: MutableState<DiscountBalance>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(actionDock: ColumnScope) {
        TaxiButton(
            "Отменить",
            loading = loading.value,
        ) {
            // activeRide is fixed when this object is built, so a new instance is needed to cancel
            // a different ride.
            // With no ride there is nothing to cancel, and the click does nothing.
            activeRide?.let { cancelRide(scope, loading, api, current, history, favorites, discountBalance, error, it) }
        }
    }
}
