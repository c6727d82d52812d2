/*
 * Reloads the favorites list after a save, using refreshFavorites' call.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.FavoriteRoute

internal suspend fun saveFavoriteReloadFavorites(api: ApiClient): List<FavoriteRoute> = api.favorites()
