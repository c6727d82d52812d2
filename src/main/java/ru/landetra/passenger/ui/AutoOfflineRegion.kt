/*
 * Prefetches map tiles around a position once per region, on the IO dispatcher, and records
 * finished regions in DownloadedRegions under an "auto-" prefixed id so later calls return early.
 * storedTiles reports the store's tile count and returns 0 if reading it throws.
 */
package ru.landetra.passenger.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Фоновая предзагрузка тайлов вокруг текущей позиции. Идентификатор
 * «auto-<регион>»: при переезде в другой регион догружается он.
 */
object AutoOfflineRegion {

    /** Авто-загрузка не выше зума 14. */
    private const val AUTO_MAX_ZOOM = 14

    /** Сколько тайлов уже в хранилище. */
    fun storedTiles(context: Context): Int = runCatching {
        OfflineTileStore(context.applicationContext).stats().first
    }.getOrDefault(0)

    /**
     * Гарантирует наличие тайлов вокруг [lat],[lng]. Возвращает true, если
     * были докачаны новые тайлы. Ничего не делает, если регион уже отмечен
     * как скачанный.
     */
    suspend fun ensure(context: Context, lat: Double, lng: Double): Boolean = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        // Clamp example: a region with maxZoom 16 is copied with maxZoom 14, while one with
        // maxZoom 12 is kept unchanged.
        val region = regionFor(lat, lng).let { r ->
            // Авто-загрузка ограничена по зуму, а не весь регион целиком.
            if (r.maxZoom > AUTO_MAX_ZOOM) r.copy(maxZoom = AUTO_MAX_ZOOM) else r
        }
        val id = "auto-${region.id}"
        val done = DownloadedRegions(appContext)
        if (done.isDone(id)) return@withContext false
        val downloader = RegionTileDownloader(appContext)
        // If no tile is pending, everything is already stored, so the region is marked done
        // without downloading and false is returned.
        if (downloader.pendingTiles(region).isEmpty()) {
            done.markDone(id)
            return@withContext false
        }
        // Докачали все недостающие тайлы региона — больше не дёргаем.
        val result = downloader.download(region) { }
        // A paused or partly failed run stays unmarked so the next call retries. The return value
        // only tells whether at least one tile arrived.
        if (!result.paused && result.failed == 0) done.markDone(id)
        result.done > 0
    }
}
