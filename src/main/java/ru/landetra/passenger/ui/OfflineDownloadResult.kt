/*
 * Final counts from one region download; paused means it stopped early.
 */
package ru.landetra.passenger.ui

data class OfflineDownloadResult(
    val done: Int,
    val total: Int,
    val failed: Int,
    val paused: Boolean,
)
