/*
 * Turns a center, a span in meters and a screen size into a fractional zoom and a pixel origin. It
 * then projects coordinates to screen offsets and lists the tile keys that cover the viewport.
 * build sets every field once, and project and the tile methods only read them, sharing scalePx
 * and the origin as the screen's top-left in scaled world pixels.
 */
package ru.landetra.passenger.ui

import androidx.compose.ui.geometry.Offset
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

internal class MapLayout(
    val zoomLevel: Float,
    val tileZoom: Int,
    val scalePx: Double,
    val originPxX: Double,
    val originPxY: Double,
    val widthPx: Double,
    val heightPx: Double
) {
    // Экранный размер тайла уровня tileZoom при текущем дробном масштабе.
    val tileScreenSize: Double = 2.0.pow((zoomLevel - tileZoom).toDouble()) * TILE_SIZE

    fun project(lat: Double, lng: Double): Offset =
        Offset(
            (lngToWorldX(lng) * scalePx - originPxX).toFloat(),
            (latToWorldY(lat) * scalePx - originPxY).toFloat()
        )

    fun tileRangeX(zoom: Int): IntRange {
        val factor = (1 shl zoom).toDouble()
        // The pixel edges divided by scalePx and multiplied by 2^zoom give tile indices, padded by
        // one on each side and left unclamped because X wraps.
        val min = floor(originPxX / scalePx * factor).toInt() - 1
        val max = floor((originPxX + widthPx) / scalePx * factor).toInt() + 1
        return min..max
    }

    fun tileRangeY(zoom: Int): IntRange {
        val max = (1 shl zoom) - 1
        val factor = (max + 1).toDouble()
        // Y does not wrap, so the padded range is clamped to 0..2^zoom-1.
        val min = (floor(originPxY / scalePx * factor).toInt() - 1).coerceAtLeast(0)
        val end = (floor((originPxY + heightPx) / scalePx * factor).toInt() + 1).coerceAtMost(max)
        return min..end
    }

    fun tilesForLoad(): List<String> = availableTileZooms().flatMap { zoom ->
        val world = 1 shl zoom
        // An out-of-range X wraps into range: with world 4, x = -1 gives ((-1 % 4) + 4) % 4 = 3.
        tileRangeY(zoom).flatMap { y ->
            tileRangeX(zoom).map { x -> TileSource.key(zoom, ((x % world) + world) % world, y) }
        }
    }

    /**
     * Up to four levels ending at tileZoom, floored at 0, so tileZoom 1 gives 0..1.
     */
    fun availableTileZooms(): IntRange = (tileZoom - FALLBACK_LEVELS).coerceAtLeast(0)..tileZoom

    companion object {
        fun build(
            centerLat: Double,
            centerLng: Double,
            spanMeters: Float,
            widthPx: Double,
            heightPx: Double,
            zoomDelta: Float = 0f,
            previousTileZoom: Int = 0,
            densityScale: Float = 1f
        ): MapLayout {
            val desiredWorldSpan =
                max(widthPx, heightPx) * metersPerWorldUnit(centerLat) / spanMeters.toDouble()
            // This is log2 of the span in 256-px tiles: a span of 256·2^12 gives 12, then
            // zoomDelta is added and the result is clamped to 3..22.
            val zoom = (ln(desiredWorldSpan / TILE_SIZE) / ln(2.0)).toFloat()
                .plus(zoomDelta)
                .coerceIn(NAV_ZOOM_MIN, NAV_ZOOM_MAX)
            val scale = (TILE_SIZE * 2.0.pow(zoom.toDouble()))
            val tileZoom = readableTileZoom(
                zoom,
                densityScale,
                previousTileZoom,
                NAV_ZOOM_MIN_TILE,
                NAV_ZOOM_MAX_TILE
            )

            // The origin puts the center half the width and half the height away from the
            // top-left.
            return MapLayout(
                zoomLevel = zoom,
                tileZoom = tileZoom,
                scalePx = scale,
                originPxX = lngToWorldX(centerLng) * scale - widthPx / 2.0,
                originPxY = latToWorldY(centerLat) * scale - heightPx / 2.0,
                widthPx = widthPx,
                heightPx = heightPx
            )
        }
    }
}
