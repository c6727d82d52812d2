/*
 * Picks an integer tile zoom from the map zoom, shifted down by log2(density × 1.5), and delays
 * single upward steps for stability.
 */
package ru.landetra.passenger.ui

import kotlin.math.floor
import kotlin.math.ln

/**
 * Зум тайлов с учётом плотности экрана. Переход на следующий уровень
 * задерживается на 0.15, чтобы зум не скакал на границе.
 */
fun readableTileZoom(
    zoom: Float,
    density: Float,
    previous: Int,
    minTileZoom: Int,
    maxTileZoom: Int
): Int {
    // A non-finite or non-positive density falls back to 1.0 so the logarithm stays defined.
    val safeDensity = if (density.isFinite() && density > 0f) density.toDouble() else 1.0
    val rawZoom = zoom - (ln(safeDensity * 1.5) / ln(2.0))
    val desiredZoom = floor(rawZoom).toInt().coerceIn(minTileZoom, maxTileZoom)
    // Example at density 2: the shift is about 1.585, so zoom 15.7 gives rawZoom about 14.115 and
    // desired 14. With previous 13, 14.115 < 14.15, so 13 is kept. Downward changes and jumps of
    // two or more levels apply at once.
    val stable = minTileZoom <= previous &&
        previous <= maxTileZoom &&
        desiredZoom == previous + 1 &&
        rawZoom < desiredZoom + 0.15

    return if (stable) previous else desiredZoom
}
