/*
 * Creates a favorite route from a draft, vehicle class and latest tracked location, returning the
 * created route.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.FavoriteDraft
import ru.landetra.passenger.data.FavoriteRoute
import ru.landetra.passenger.data.LocationTracker

/**
 * pickupAuto is true only when the auto-pickup state is on and the draft has no pickup point, so a
 * true state with a set point sends false.
 */
internal suspend fun saveFavoriteRoute(
    api: ApiClient,
    title: String,
    draft: FavoriteDraft,
    vehicleClass: String,
    locationTracker: LocationTracker,
    pickupAutoState: MutableState<Boolean>,
): FavoriteRoute = api.createFavorite(
    title = title,
    pickup = draft.pickup,
    dropoff = draft.dropoff,
    vehicleClass = vehicleClass,
    location = locationTracker.latest,
    pickupNote = draft.pickupNote,
    pickupPoint = draft.pickupPoint,
    dropoffPoint = draft.dropoffPoint,
    pickupFromGps = pickupAutoState.value && draft.pickupPoint == null,
)
