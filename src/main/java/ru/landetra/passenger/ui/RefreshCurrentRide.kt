/*
 * Loads the current ride from the API, which may be null.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride

internal suspend fun refreshCurrentRide(api: ApiClient): Ride? = api.currentRide()
