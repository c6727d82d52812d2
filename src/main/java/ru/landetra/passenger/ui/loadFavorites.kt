/*
 * Fetches the list of favorites from the API and returns it unchanged.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient

internal suspend fun loadFavorites(api: ApiClient) = api.favorites()
