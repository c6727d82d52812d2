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
    val n = this % 100
    val n10 = this % 10
    return when {
        n in 11..14 -> "$this водителям"
        n10 == 1 -> "$this водителю"
        else -> "$this водителям"
    }
}

fun parseIsoUtcMillis(value: String): Long? {
    // The pattern with milliseconds is tried first. A parse failure gives null for that pattern,
    // and the next pattern is then tried.
    listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'").forEach { pattern ->
        val millis = runCatching {
            val f = SimpleDateFormat(pattern, Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            f.parse(value)?.time
        }.getOrNull()
        if (millis != null) return millis
    }
    return null
}

fun formatRub(kopecks: Long): String {
    val r = kopecks / 100
    val c = (kopecks % 100).toInt()
    // Digits are grouped in threes from the right, so 123456700 kopecks becomes "1 234 567 ₽".
    val grouped = r.toString().reversed().chunked(3).joinToString(" ").reversed()
    return if (c == 0) "$grouped ₽" else "$grouped,${c.toString().padStart(2, '0')} ₽"
}
