/*
 * Fetches the current user through the API client's me call.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.CurrentUser

internal suspend fun refreshCurrentUser(api: ApiClient): CurrentUser = api.me()
