/*
 * Holds an inclusive latitude/longitude box with zoom bounds and derives from it a center, an area
 * in square degrees and a size label.
 */
package ru.landetra.passenger.ui

import kotlin.math.cos

data class MapRegion(
    val id: String,
    val title: String,
    val minLat: Double,
    val maxLat: Double,
    val minLng: Double,
    val maxLng: Double,
    val minZoom: Int,
    val maxZoom: Int
) {
    val centerLat: Double get() = (minLat + maxLat) / 2.0
    val centerLng: Double get() = (minLng + maxLng) / 2.0
    val areaDegrees: Double get() = (maxLat - minLat) * (maxLng - minLng)

    fun contains(lat: Double, lng: Double): Boolean =
        lat in minLat..maxLat && lng in minLng..maxLng

    val spanLabel: String
        get() {
            fun round(value: Double): Long = Math.round(value)
            // This uses about 111 km per degree, and the width shrinks by the cosine of the center
            // latitude, so a box of 1° × 2° at latitude 60 reads "111 × 111 км".
            val heightKm = (maxLat - minLat) * 111.0
            val widthKm = (maxLng - minLng) * 111.0 * cos(centerLat * kotlin.math.PI / 180.0)
            return "${round(widthKm)} × ${round(heightKm)} км"
        }
}
