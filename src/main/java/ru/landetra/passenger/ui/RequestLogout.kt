/*
 * Calls api.logout() and nothing else; any exception reaches the caller.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient

suspend fun requestLogout(api: ApiClient) {
    api.logout()
}
