/*
 * Holds a segment index together with a latitude and longitude point.
 */
package ru.landetra.passenger.ui

internal data class RouteCut(val segmentIndex: Int, val lat: Double, val lng: Double)
