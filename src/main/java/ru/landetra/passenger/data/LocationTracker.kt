package ru.landetra.passenger.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat

/**
 * Трекер геолокации на «чистом» LocationManager, без Google Play Services.
 * Требует, чтобы ACCESS_FINE/COARSE_LOCATION был уже выдан. Каждый новый фикс
 * проходит [LocationFilter]; пока подходящих данных нет — [latest] остаётся null.
 */
class LocationTracker(private val context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Последние принятые координаты или null (нет прав / нет фикса / все отсеяны). */
    @Volatile var latest: Location? = null
        private set
    @Volatile private var latestAtMs: Long = 0L

    fun isFresh(): Boolean = latest != null && System.currentTimeMillis() - latestAtMs <= FRESH_TIMEOUT_MS

    fun start() {
        if (!hasPermission()) return
        // Сидируем свежей последней известной точкой, чтобы не ходить без координат
        // холодным стартом; дальше обновления идут через requestLocationUpdates.
        val minLastKnown = System.currentTimeMillis() - MAX_LAST_KNOWN_AGE_MS
        latest = safeProviders()
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .filter { it.time >= minLastKnown }
            .filter(::isUsable)
            .maxByOrNull { it.time }
        latest?.let { latestAtMs = it.time }
        requestUpdates()
    }

    private fun requestUpdates() {
        // Пользователь мог отклонить только точные данные: coarse-разрешения хватает.
        if (!hasPermission()) return
        safeProviders().forEach { provider ->
            runCatching {
                manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, UPDATE_MIN_DISTANCE_M, listener)
            }
        }
    }

    fun stop() {
        runCatching { manager.removeUpdates(listener) }
    }

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = accept(location)
        override fun onProviderEnabled(provider: String) = requestUpdates()
        override fun onProviderDisabled(provider: String) = Unit
        @Deprecated("Требуется старыми версиями Android")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    private fun accept(candidate: Location) {
        if (!isUsable(candidate)) return
        if (!LocationFilter.isPlausibleMove(latest, candidate)) return
        latest = candidate
        latestAtMs = System.currentTimeMillis()
    }

    private fun isUsable(location: Location): Boolean {
        if (!LocationFilter.hasValidCoordinates(location)) return false
        val limit = if (hasFinePermission()) {
            LocationFilter.COARSE_ACCURACY_M
        } else {
            5_000f
        }
        return LocationFilter.hasAcceptableAccuracy(location, limit)
    }

    private fun safeProviders(): List<String> {
        val enabled = runCatching { manager.getProviders(true) }.getOrDefault(emptyList())
        return buildList {
            if (LocationManager.GPS_PROVIDER in enabled) add(LocationManager.GPS_PROVIDER)
            if (LocationManager.NETWORK_PROVIDER in enabled) add(LocationManager.NETWORK_PROVIDER)
            // Нет включённых (напр. всё выключено в настройках) — пробуем оба.
            if (isEmpty()) {
                add(LocationManager.GPS_PROVIDER)
                add(LocationManager.NETWORK_PROVIDER)
            }
        }
    }

    private fun hasPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun hasFinePermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    private companion object {
        const val UPDATE_INTERVAL_MS = 3_000L
        const val UPDATE_MIN_DISTANCE_M = 5f
        // Фикс старее 2 минут как источник холодного старта не берём.
        const val MAX_LAST_KNOWN_AGE_MS = 120_000L
        // Фикс старее 30 с считаем несвежим.
        const val FRESH_TIMEOUT_MS = 30_000L
    }
}
