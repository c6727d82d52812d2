/*
 * Reloads the list of saved favorite routes from the API client.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.FavoriteRoute

internal suspend fun refreshFavorites(api: ApiClient): List<FavoriteRoute> = api.favorites()
