/*
 * Emits the cache version and failure count as a snapshot flow, only when the pair changes, and
 * feeds each pair to tilesUnavailableCollector; suspends until cancelled.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

internal suspend fun watchTilesUnavailable(
    cache: TileCache,
    failed: MutableState<Int>,
    tilesUnavailable: MutableState<Boolean>,
    errorHandler: State<(String?) -> Unit>,
) {
    snapshotFlow { cache.version to failed.value }
        .collect(tilesUnavailableCollector(tilesUnavailable, errorHandler))
}
