/*
 * Holds ride search counts and active offer details as one immutable value.
 */
package ru.landetra.passenger.data

/**
 * With no arguments, counts are zero, offer fields are null and the window is inactive.
 */
data class RideSearchProgress(
    val nearbyDrivers: Int? = null,
    val offeredCount: Int = 0,
    val declinedCount: Int = 0,
    val queuedCount: Int = 0,
    val activeOfferDistanceM: Int? = null,
    val activeOfferDriver: SearchOfferDriver? = null,
    val activeOfferLat: Double? = null,
    val activeOfferLng: Double? = null,
    val personalWindowActive: Boolean = false,
    val publicAt: String? = null,
)
