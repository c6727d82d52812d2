/*
 * Turns an Android Location into the latitude and longitude that api.nearbyDrivers takes, and
 * returns the NearbySupply result unchanged.
 */
package ru.landetra.passenger.ui

import android.location.Location
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.NearbySupply

suspend fun fetchNearbyDrivers(api: ApiClient, location: Location): NearbySupply {
    return api.nearbyDrivers(location.latitude, location.longitude)
}
