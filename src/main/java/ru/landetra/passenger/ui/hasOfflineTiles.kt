/*
 * Reports true only when the store's stats show a positive first count, and false if the call
 * throws.
 */
package ru.landetra.passenger.ui

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.hasOfflineTiles(store: OfflineTileStore) =
    runCatching { store.stats().first > 0 }.getOrDefault(false)
