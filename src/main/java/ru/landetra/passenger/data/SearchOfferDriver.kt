/*
 * Holds a driver's name and vehicle fields and builds one display line from them.
 */
package ru.landetra.passenger.data

data class SearchOfferDriver(
    val name: String? = null,
    val vehicleMake: String? = null,
    val vehicleModel: String? = null,
    val vehicleColor: String? = null,
    val vehiclePlate: String? = null,
) {
    val summary: String?
        get() {
            // Trims each vehicle part and skips nulls and blank parts.
            val vehicle = listOf(vehicleMake, vehicleModel, vehicleColor)
                .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
                .joinToString(" ")
            // Joins vehicle, plate and name with a middle dot, giving null when all three are
            // empty.
            return listOfNotNull(
                vehicle.takeIf(String::isNotEmpty),
                vehiclePlate?.trim()?.takeIf(String::isNotEmpty),
                name?.trim()?.takeIf(String::isNotEmpty),
            )
                .joinToString(" · ")
                .takeIf(String::isNotEmpty)
        }
}
