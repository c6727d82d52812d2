/*
 * Reports true only when the offline store holds at least one tile, and false if reading its
 * stats throws.
 */
package ru.landetra.passenger.ui

internal fun hasOfflineTiles(store: OfflineTileStore) =
    runCatching { store.stats().first > 0 }.getOrDefault(false)
