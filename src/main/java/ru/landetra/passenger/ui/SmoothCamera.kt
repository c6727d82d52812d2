/*
 * Eases a two-coordinate position toward a target. The first setTarget snaps the position directly
 * to the target. After that, each advance call moves a quarter of the remaining gap, and x and y
 * are exposed as Compose state.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs

internal class SmoothCamera {
    // State, чтобы камера подписывалась на изменение позиции.
    var x by mutableStateOf(Double.NaN)
        private set
    var y by mutableStateOf(Double.NaN)
        private set
    private var targetX = Double.NaN
    private var targetY = Double.NaN

    fun setTarget(x: Double, y: Double) {
        targetX = x
        targetY = y
        if (this.x.isNaN() || this.y.isNaN()) {
            this.x = x
            this.y = y // первый кадр — сразу, без «проезда»
        }
    }

    fun advance() {
        // The position stays NaN until the first setTarget, so advance does nothing before then.
        if (x.isNaN() || y.isNaN()) return
        if (abs(targetX - x) > CAMERA_WORLD_EPSILON || abs(targetY - y) > CAMERA_WORLD_EPSILON) {
            // For example, x=0 with a target of 8 becomes 2, then 3.5, then 4.625.
            x += (targetX - x) * CAMERA_CHASE_FACTOR
            y += (targetY - y) * CAMERA_CHASE_FACTOR
        }
    }
}
