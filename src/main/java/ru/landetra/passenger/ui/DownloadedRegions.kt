/*
 * Keeps a completion flag per region id in a private SharedPreferences file. Unknown ids read as
 * false.
 */
package ru.landetra.passenger.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * Какие регионы карты уже скачаны целиком.
 */
class DownloadedRegions(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("taxi_klass_map_regions", Context.MODE_PRIVATE)

    fun isDone(id: String): Boolean = prefs.getBoolean(id, false)

    fun markDone(id: String, done: Boolean = true) {
        // apply writes to disk asynchronously, but isDone sees the new value immediately.
        prefs.edit().putBoolean(id, done).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
