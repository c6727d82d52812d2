/*
 * A count of nearby drivers plus a nearest distance that may be null.
 */
package ru.landetra.passenger.data

data class NearbySupply(val drivers: Int, val nearestM: Int?)
