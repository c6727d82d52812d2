/*
 * Single snapshot of the background queue for the UI; the default values mean idle.
 */
package ru.landetra.passenger.ui

/** Единое состояние фоновой загрузки очереди для UI. */
data class OfflineDownloadState(
    val running: Boolean = false,
    val paused: Boolean = false,
    val regionId: String? = null,
    val regionTitle: String? = null,
    val done: Int = 0,
    val total: Int = 0,
    val failed: Int = 0,
    val queuedIds: List<String> = emptyList(),
) {
    /**
     * Integer division truncates, so done 37 of total 200 gives 18, and a total of zero gives 0.
     */
    val percent: Int get() = if (total <= 0) 0 else (done * 100) / total
    val queued: Int get() = queuedIds.size
}
