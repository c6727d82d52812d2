/*
 * Holds one chat message of a ride and derives display text from it: a local HH:mm time from the
 * UTC createdAt, and an m:ss audio length.
 */
package ru.landetra.passenger.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class RideChatMessage(
    val id: String,
    val rideId: String,
    val author: String,
    val body: String,
    val hasAudio: Boolean,
    val audioMime: String?,
    val audioDurationMs: Int?,
    val readAt: String?,
    val createdAt: String,
) {
    val isFromPassenger: Boolean get() = author == "passenger"

    /** Локальное время сообщения (createdAt приходит в UTC). */
    val timeLabel: String
        get() {
            // When parseIsoUtcMillis returns null, the label is empty.
            val ms = parseIsoUtcMillis(createdAt) ?: return ""
            val sdf = SimpleDateFormat("HH:mm", Locale.US)
            sdf.timeZone = TimeZone.getDefault()
            return sdf.format(Date(ms))
        }

    val audioLabel: String
        get() {
            val ms = audioDurationMs ?: 0
            // Integer division drops the rest, so 65432 ms gives totalSeconds=65, minutes=1,
            // seconds=5 and the label "1:05"; a null duration shows "0:00".
            val totalSeconds = (ms / 1000).coerceAtLeast(0)
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            return "$minutes:${seconds.toString().padStart(2, '0')}"
        }
}
