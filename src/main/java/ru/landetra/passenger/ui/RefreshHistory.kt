/*
 * Reloads the ride history list from the API in one call.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride

internal suspend fun refreshHistory(api: ApiClient): List<Ride> = api.history()
