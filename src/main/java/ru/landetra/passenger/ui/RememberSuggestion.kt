/*
 * Asks the API to remember a place using the suggestion's label, latitude and longitude, returning
 * nothing.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.AddressSuggestion
import ru.landetra.passenger.data.ApiClient

internal suspend fun rememberSuggestion(api: ApiClient, suggestion: AddressSuggestion) {
    api.rememberPlace(
        label = suggestion.label,
        lat = suggestion.lat,
        lng = suggestion.lng,
    )
}
