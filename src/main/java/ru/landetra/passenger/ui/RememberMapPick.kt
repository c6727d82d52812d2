/*
 * Saves a labelled map point through api.rememberPlace and returns nothing.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient

suspend fun rememberMapPick(api: ApiClient, label: String, lat: Double, lng: Double) {
    api.rememberPlace(label, lat, lng)
}
