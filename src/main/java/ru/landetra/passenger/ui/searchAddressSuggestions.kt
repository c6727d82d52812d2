/*
 * Forwards an address query to the API with the device coordinates when they are known; a null
 * location sends null for both lat and lon.
 */
package ru.landetra.passenger.ui

import android.location.Location
import ru.landetra.passenger.data.ApiClient

internal suspend fun searchAddressSuggestions(
    api: ApiClient,
    query: String,
    location: Location?
) = api.searchAddress(
    query = query,
    lat = location?.latitude,
    lng = location?.longitude
)
