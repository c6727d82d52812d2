/*
 * Fetches the list of favorites from the API and returns it unchanged.
 */
package ru.landetra.passenger.ui

import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient

internal suspend fun CoroutineScope.loadFavorites(api: ApiClient) = api.favorites()
