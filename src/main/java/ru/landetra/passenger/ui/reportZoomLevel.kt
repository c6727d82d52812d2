/*
 * Reads the handler through State at call time, so the latest zoom callback gets the value.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.State

// Passes the layout's current zoom level to the current zoom handler.
internal suspend fun reportZoomLevel(
    layout: MapLayout,
    zoomLevelHandler: State<(Float) -> Unit>,
) {
    zoomLevelHandler.value(layout.zoomLevel)
}
