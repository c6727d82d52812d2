/*
 * Reads the handler through State at call time, so whichever lambda is current receives the point.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.State

// Converts the camera target from world coordinates and passes it to the current centre handler.
internal suspend fun reportCenter(
    targetY: Double,
    targetX: Double,
    centerHandler: State<(Double, Double) -> Unit>,
) {
    // Y becomes latitude and goes first, so the handler gets latitude, then longitude.
    centerHandler.value(worldYToLat(targetY), worldXToLng(targetX))
}
