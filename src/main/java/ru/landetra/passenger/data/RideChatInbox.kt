/*
 * Holds one ride's chat messages, unread count and hasMore flag.
 */
package ru.landetra.passenger.data

data class RideChatInbox(
    val rideId: String,
    val messages: List<RideChatMessage>,
    val unreadCount: Int,
    val hasMore: Boolean = false,
    val peerName: String? = null,
)
