/*
 * Asks the API whether the ride's driver is preferred, looking the ride up by its id.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride

internal suspend fun isPreferredDriver(api: ApiClient, ride: Ride): Boolean =
    api.preferredDriver(ride.id)
