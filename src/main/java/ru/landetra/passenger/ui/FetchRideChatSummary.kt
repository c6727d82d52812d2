/*
 * Looks up a ride's chat summary by passing only its id to api.rideChatSummary; failures
 * propagate.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride
import ru.landetra.passenger.data.RideChatSummary

suspend fun fetchRideChatSummary(api: ApiClient, ride: Ride): RideChatSummary {
    return api.rideChatSummary(ride.id)
}
