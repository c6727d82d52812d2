package ru.landetra.passenger.data

/** Избранный маршрут пассажира. */
data class FavoriteRoute(
    val id: String,
    val title: String,
    val pickupAddress: String,
    val dropoffAddress: String,
    val pickupNote: String?,
    val vehicleClass: String,
    val usageCount: Int,
    // Номер подъезда; 0 — не задан.
    val entrance: Int = 0,
)
