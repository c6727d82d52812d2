/*
 * Places a ride order from the current values of the order form's Compose states and the latest
 * tracked location, returning the created ride.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import kotlin.Pair
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.LocationTracker
import ru.landetra.passenger.data.Ride

/**
 * When openEnded is true, the dropoff is sent empty and the dropoff point null, whatever the
 * dropoff states hold. A blank via, such as spaces only, becomes null, while the via point is sent
 * unchanged. Unlike saveFavoriteRoute, pickupAuto is passed as is even when a pickup point is set.
 */
internal suspend fun submitOrderRide(
    api: ApiClient,
    vehicleClass: String,
    locationTracker: LocationTracker,
    pickupState: MutableState<String>,
    openEndedState: MutableState<Boolean>,
    dropoffState: MutableState<String>,
    commentState: MutableState<String>,
    pickupPointState: MutableState<Pair<Double, Double>?>,
    dropoffPointState: MutableState<Pair<Double, Double>?>,
    pickupAutoState: MutableState<Boolean>,
    selectedDiscountState: MutableState<Int>,
    viaState: MutableState<String>,
    viaPointState: MutableState<Pair<Double, Double>?>,
): Ride = api.createRide(
    pickup = pickupState.value,
    dropoff = if (openEndedState.value) "" else dropoffState.value,
    vehicleClass = vehicleClass,
    comment = commentState.value,
    location = locationTracker.latest,
    pickupPoint = pickupPointState.value,
    dropoffPoint = if (openEndedState.value) null else dropoffPointState.value,
    openEnded = openEndedState.value,
    pickupFromGps = pickupAutoState.value,
    discountPercent = selectedDiscountState.value,
    viaAddress = viaState.value.takeIf { it.isNotBlank() },
    viaPoint = viaPointState.value,
)
