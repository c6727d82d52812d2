package ru.landetra.passenger.data

/**
 * Черновик избранного маршрута. [pickupPoint] и [dropoffPoint] — координаты
 * точек посадки и назначения, если они известны.
 */
data class FavoriteDraft(
    val pickup: String,
    val dropoff: String,
    val pickupNote: String? = null,
    val entrance: Int = 0,
    val pickupPoint: Pair<Double, Double>? = null,
    val dropoffPoint: Pair<Double, Double>? = null,
)
