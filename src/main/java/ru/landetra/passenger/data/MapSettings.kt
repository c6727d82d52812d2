/*
 * Stores an optional night-map choice as a boolean in private SharedPreferences. A missing key
 * means no choice was made and reads back as null.
 */
package ru.landetra.passenger.data

import android.content.Context

class MapSettings(context: Context) {
    private val prefs = context.getSharedPreferences("taxi_klass_map_settings", Context.MODE_PRIVATE)

    var nightMapChoice: Boolean?
        get() = if (prefs.contains("night_map_mode")) prefs.getBoolean("night_map_mode", false) else null
        set(value) {
            if (value == null) prefs.edit().remove("night_map_mode").apply()
            else prefs.edit().putBoolean("night_map_mode", value).apply()
        }
}
