/*
 * Keeps the passenger's session in the "taxi_klass_passenger" prefs: the token pair, the display
 * name, and the last phone and name typed on the sign-in screen. The access token sits under the
 * key "access", which PassengerLocationService reads directly. clear drops the session but keeps
 * the last phone and name, so the sign-in screen opens filled in after a logout.
 */
package ru.landetra.passenger.data

import android.content.Context

class SessionStore(context: Context) {
    val appContext: Context = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString(KEY_ACCESS, null)
    val refreshToken: String? get() = prefs.getString(KEY_REFRESH, null)
    val displayName: String? get() = prefs.getString(KEY_DISPLAY_NAME, null)

    var lastPhone: String?
        get() = prefs.getString(KEY_LAST_PHONE, null)
        set(value) = prefs.edit().putString(KEY_LAST_PHONE, value).apply()

    var lastName: String?
        get() = prefs.getString(KEY_LAST_NAME, null)
        set(value) = prefs.edit().putString(KEY_LAST_NAME, value).apply()

    // Имя из ответа сервера важнее введённого, пустое введённое не затирает известное.
    fun save(tokens: TokenPair, phone: String, name: String) {
        val shownName = tokens.user?.displayName?.takeIf { it.isNotBlank() } ?: name.takeIf { it.isNotBlank() } ?: displayName
        prefs.edit()
            .putString(KEY_ACCESS, tokens.accessToken)
            .putString(KEY_REFRESH, tokens.refreshToken)
            .putString(KEY_DISPLAY_NAME, shownName)
            .putString(KEY_LAST_PHONE, phone)
            .commit()
    }

    fun saveTokens(accessToken: String, refreshToken: String) {
        prefs.edit().putString(KEY_ACCESS, accessToken).putString(KEY_REFRESH, refreshToken).commit()
    }

    fun clear() {
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).remove(KEY_DISPLAY_NAME).commit()
    }

    private companion object {
        const val PREFS = "taxi_klass_passenger"
        const val KEY_ACCESS = "access"
        const val KEY_REFRESH = "refresh"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_LAST_PHONE = "last_phone"
        const val KEY_LAST_NAME = "last_name"
    }
}
