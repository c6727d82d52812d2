/*
 * Settles one tile fetch and updates the shared in-flight set, retry maps and failure counter that
 * other tile code reads.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState

// Loads one tile; on success caches it and clears its retry state, on failure schedules a retry.
internal suspend fun loadTile(
    tiles: TileSource,
    key: String,
    inFlight: MutableSet<String>,
    cache: TileCache,
    attempts: MutableMap<String, Int>,
    retryAt: MutableMap<String, Long>,
    failed: MutableState<Int>,
) {
    val bitmap = tiles.load(key)
    // Removing the key before branching lets it be requested again, whether the load succeeded or
    // failed.
    inFlight.remove(key)
    if (bitmap != null) {
        cache.put(key, bitmap)
        attempts.remove(key)
        retryAt.remove(key)
        // This guard keeps the counter from going below zero.
        if (failed.value > 0) {
            failed.value -= 1
        }
    } else {
        // The first failure gives attempt 1, the next gives 2, and each attempt number picks its
        // delay.
        val nextAttempt = (attempts[key] ?: 0) + 1
        attempts[key] = nextAttempt
        retryAt[key] = System.currentTimeMillis() + tileRetryDelayMs(nextAttempt)
        failed.value += 1
    }
}
