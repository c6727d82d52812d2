package ru.landetra.passenger.data

// Данные счётчика поездки.
data class MeterInfo(
    val perKm: Long,
    val perKmIntercity: Long = 0L,
    val intercityFromM: Int = 0,
    val perMinute: Long,
    val baseFare: Long,
    val minimumFare: Long,
    val freeDistanceM: Int = 0,
    val distanceM: Int,
    val durationS: Int,
    val estimatedTotal: Long,
)
