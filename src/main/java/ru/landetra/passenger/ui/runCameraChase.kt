/*
 * Drives camera smoothing from the frame clock, with one advance per frame.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.withFrameNanos

// Moves the smoothed camera one step on every frame until the coroutine is cancelled.
internal suspend fun runCameraChase(camera: SmoothCamera) {
    while (true) {
        // Suspends until the next frame, pacing each step to display refresh.
        withFrameNanos { }
        camera.advance()
    }
}
