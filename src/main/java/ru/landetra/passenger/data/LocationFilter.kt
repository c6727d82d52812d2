package ru.landetra.passenger.data

import android.location.Location
import kotlin.math.abs

/**
 * Фильтр качества данных геолокации.
 * Отбрасывает только заведомо плохие фиксы (нулевые координаты, слишком неточные,
 * физически невозможные скачки).
 */
object LocationFilter {

    // Максимально правдоподобная наземная скорость (~252 км/ч).
    const val MAX_SPEED_MPS = 70.0

    // Опорные значения погрешности (м).
    const val GOOD_ACCURACY_M = 60f
    const val COARSE_ACCURACY_M = 200f

    /** Фикс содержит корректные широту/долготу и не нулевая точка. */
    fun hasValidCoordinates(location: Location): Boolean {
        val lat = location.latitude
        val lng = location.longitude
        if (lat !in -90.0..90.0) return false
        if (lng !in -180.0..180.0) return false
        // (0, 0) — классический «сломанный» фикс.
        if (abs(lat) < 1e-4 && abs(lng) < 1e-4) return false
        return true
    }

    /** Погрешность в допуске (или не задана). */
    fun hasAcceptableAccuracy(location: Location, limitM: Float = COARSE_ACCURACY_M): Boolean {
        return location.accuracy <= 0f || location.accuracy <= limitM
    }

    /** Переход с предыдущего фикса физически возможен. */
    fun isPlausibleMove(previous: Location?, candidate: Location): Boolean {
        if (previous == null) return true
        val dtS = (candidate.time - previous.time) / 1000.0
        // Фикс старше принятого не заменяет более новую позицию.
        if (dtS < 0) return false
        if (dtS < 0.5) return true
        // Слишком редкий фикс — скачок оценить нельзя.
        if (dtS > 120.0) return true
        val distance = previous.distanceTo(candidate)
        val speed = distance / dtS
        // Кандидат точнее прошлого — принимаем.
        if (candidate.accuracy < previous.accuracy) {
            return true
        }
        return speed <= MAX_SPEED_MPS
    }
}
