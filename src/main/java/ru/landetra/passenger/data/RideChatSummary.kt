/*
 * Summarises one ride's chat: unread count, optional last message and peer name.
 */
package ru.landetra.passenger.data

data class RideChatSummary(
    val rideId: String,
    val unreadCount: Int,
    val lastMessage: RideChatMessage?,
    val peerName: String?,
)
