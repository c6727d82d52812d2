/*
 * Immutable fare rates and thresholds; the intercity and free-distance values default to zero.
 */
package ru.landetra.passenger.data

data class MeterPolicy(
    val perKm: Long,
    val perKmIntercity: Long = 0L,
    val intercityFromM: Int = 0,
    val perMinute: Long,
    val baseFare: Long,
    val minimumFare: Long,
    val freeDistanceM: Int = 0,
)
