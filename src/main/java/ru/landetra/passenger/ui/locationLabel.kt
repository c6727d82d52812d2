/*
 * Turns a device location into the string that the API's reverse geocoding returns for its
 * latitude and longitude.
 */
package ru.landetra.passenger.ui

import android.location.Location
import ru.landetra.passenger.data.ApiClient

internal suspend fun locationLabel(api: ApiClient, location: Location): String? {
    return api.reverseGeocode(location.latitude, location.longitude)
}
