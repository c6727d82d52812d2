/*
 * Deletes a saved favorite route through the API, identifying it only by its id.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.FavoriteRoute

internal suspend fun deleteFavoriteRoute(
    api: ApiClient,
    favorite: FavoriteRoute
) {
    api.deleteFavorite(favorite.id)
}
