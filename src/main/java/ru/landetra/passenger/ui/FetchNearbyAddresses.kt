/*
 * Fetches address suggestions near a Location, forwarding only its latitude and longitude to
 * api.nearbyAddresses.
 */
package ru.landetra.passenger.ui

import android.location.Location
import ru.landetra.passenger.data.AddressSuggestion
import ru.landetra.passenger.data.ApiClient

suspend fun fetchNearbyAddresses(api: ApiClient, location: Location): List<AddressSuggestion> {
    return api.nearbyAddresses(location.latitude, location.longitude)
}
