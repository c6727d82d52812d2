/*
 * A single suspending call into ApiClient with the ride id.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatInbox
import ru.landetra.passenger.data.RideChatMessage

// Fetches the page of messages preceding the oldest loaded one.
internal suspend fun rideChatPage(api: ApiClient, rideId: String, oldest: RideChatMessage): RideChatInbox {
    // Only the oldest message's id is sent as the cursor, and the inbox comes back unchanged.
    return api.rideChat(rideId, oldest.id)
}
