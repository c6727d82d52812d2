/*
 * Helpers for display and parsing: Russian noun agreement for driver counts, UTC ISO-8601
 * timestamps to epoch millis, and kopeck amounts to rouble strings.
 */
package ru.landetra.passenger.data

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

fun Int.driverWord(): String {
    // The last two digits catch 11–14, which take the plural even though they end in 1. For
    // example, 21 gives the singular and 111 the plural.
    val lastTwoDigits = this % 100
    val lastDigit = this % 10
    return when {
        lastTwoDigits in 11..14 -> "$this водителям"
        lastDigit == 1 -> "$this водителю"
        else -> "$this водителям"
    }
}

fun parseIsoUtcMillis(value: String): Long? {
    // The pattern with milliseconds is tried first. A parse failure gives null for that pattern,
    // and the next pattern is then tried.
    listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'").forEach { pattern ->
        val millis = runCatching {
            val format = SimpleDateFormat(pattern, Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.parse(value)?.time
        }.getOrNull()
        if (millis != null) return millis
    }
    return null
}

fun formatRub(kopecks: Long): String {
    val roubles = kopecks / 100
    val restKopecks = (kopecks % 100).toInt()
    // Digits are grouped in threes from the right, so 123456700 kopecks becomes "1 234 567 ₽".
    val grouped = roubles.toString().reversed().chunked(3).joinToString(" ").reversed()
    return if (restKopecks == 0) "$grouped ₽" else "$grouped,${restKopecks.toString().padStart(2, '0')} ₽"
}
