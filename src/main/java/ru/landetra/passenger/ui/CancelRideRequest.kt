/*
 * Cancels a ride by its id and returns the Ride that api.cancel responds with.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride

suspend fun cancelRideRequest(api: ApiClient, ride: Ride): Ride {
    return api.cancel(ride.id)
}
