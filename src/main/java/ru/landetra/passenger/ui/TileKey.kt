/*
 * Names one Web Mercator tile by zoom, column and row; TileSource.key turns it into the
 * "zoom/x/y" string that the stores and servers use.
 */
package ru.landetra.passenger.ui

/** Тайл карты: зум, колонка и ряд. */
data class TileKey(val zoom: Int, val x: Int, val y: Int)
