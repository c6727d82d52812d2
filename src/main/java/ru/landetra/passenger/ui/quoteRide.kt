/*
 * Builds a ride quote request from the current values of the given Compose states and returns
 * whatever ApiClient.quote returns.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.LocationTracker

/**
 * Each state is read once at call time, so later edits do not change this request; a blank via
 * such as "  " is sent as null, while the via point, discount and current location are passed
 * unchanged.
 */
internal suspend fun quoteRide(
    api: ApiClient,
    vehicleClass: String,
    locationTracker: LocationTracker,
    pickupState: MutableState<String>,
    dropoffState: MutableState<String>,
    pickupPointState: MutableState<Pair<Double, Double>?>,
    dropoffPointState: MutableState<Pair<Double, Double>?>,
    pickupAutoState: MutableState<Boolean>,
    viaState: MutableState<String>,
    viaPointState: MutableState<Pair<Double, Double>?>,
    selectedDiscountState: MutableState<Int>
) = api.quote(
    pickup = pickupState.value,
    dropoff = dropoffState.value,
    vehicleClass = vehicleClass,
    location = locationTracker.latest,
    pickupPoint = pickupPointState.value,
    dropoffPoint = dropoffPointState.value,
    pickupFromGps = pickupAutoState.value,
    viaAddress = viaState.value.takeIf { it.isNotBlank() },
    viaPoint = viaPointState.value,
    discountPercent = selectedDiscountState.value
)
