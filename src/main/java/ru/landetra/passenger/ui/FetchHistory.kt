/*
 * Loads ride history; any exception from api.history() yields an empty list.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride

suspend fun fetchHistory(api: ApiClient): List<Ride> {
    return runCatching { api.history() }.getOrDefault(emptyList())
}
