/*
 * Watches the cache version and the failure count as a snapshot flow. Every change re-runs the
 * check, and any positive version marks loading done and reports readiness to the current
 * handlers.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

// Once the cache holds at least one tile, marks the map as ready and clears any error.
internal suspend fun watchTileLoads(
    cache: TileCache,
    failed: MutableState<Int>,
    loadingTiles: MutableState<Boolean>,
    tilesUnavailable: MutableState<Boolean>,
    readyHandler: State<(Boolean) -> Unit>,
    errorHandler: State<(String?) -> Unit>,
) {
    // Pairing in the failure count makes failures trigger emissions too, though only the version
    // is tested.
    snapshotFlow { cache.version to failed.value }
        .collect { (loaded, _) ->
            if (loaded <= 0) return@collect
            loadingTiles.value = false
            tilesUnavailable.value = false
            readyHandler.value(true)
            errorHandler.value(null)
        }
}
