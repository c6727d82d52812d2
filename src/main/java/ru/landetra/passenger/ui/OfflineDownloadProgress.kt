/*
 * Progress snapshot reported by the tile downloader while one region loads.
 */
package ru.landetra.passenger.ui

data class OfflineDownloadProgress(
    val done: Int,
    val total: Int,
    val failed: Int,
    val paused: Boolean = false,
) {
    val percent: Int get() = if (total <= 0) 0 else (done * 100) / total
}
