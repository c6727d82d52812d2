/*
 * Pairs a region's tile count with its estimated size; megabytes is derived on each read.
 */
package ru.landetra.passenger.ui

/** Оценка объёма офлайн-региона: число тайлов и примерный размер в байтах. */
data class OfflineRegionEstimate(val tiles: Int, val approximateBytes: Long) {
    val megabytes: Double get() = approximateBytes / (1024.0 * 1024.0)
}
