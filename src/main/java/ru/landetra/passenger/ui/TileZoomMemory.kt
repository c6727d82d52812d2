/*
 * Keeps the tile zoom of the last built MapLayout, so the next build can hold a single upward step
 * back (see readableTileZoom). It is a plain field, not Compose state: writing it during
 * composition must not trigger another one.
 */
package ru.landetra.passenger.ui

/** Зум тайлов предыдущей компоновки; −1, пока компоновки не было. */
internal class TileZoomMemory {
    var value: Int = -1
}
