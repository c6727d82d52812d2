/*
 * Downloads the map tiles of a region that the offline store lacks and saves each fetched PNG
 * under the key `TileSource.key` builds. `pendingTiles` checks the region's tile keys against the
 * store, and `estimate` and `download` both start from that list, so tiles already saved are
 * skipped. `download` runs on the IO dispatcher. It tries each tile up to three rounds over the
 * listed servers and stops early on cancellation or after eight failed tiles in a row.
 */
package ru.landetra.passenger.ui

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class RegionTileDownloader(context: Context) {
    private val store = OfflineTileStore(context)
    private val appContext = context.applicationContext
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun pendingTiles(region: MapRegion): List<TileKey> =
        tileKeys(region).filter { !store.has(TileSource.key(it.zoom, it.x, it.y)) }

    fun estimate(region: MapRegion): OfflineRegionEstimate {
        val pending = pendingTiles(region).size
        // The size is the pending count times a fixed 14,000 bytes, so 500 pending tiles give
        // 7,000,000 bytes.
        return OfflineRegionEstimate(pending, pending.toLong() * APPROX_TILE_BYTES)
    }

    suspend fun download(
        region: MapRegion,
        onProgress: (OfflineDownloadProgress) -> Unit,
    ): OfflineDownloadResult = withContext(Dispatchers.IO) {
        val pending = pendingTiles(region)
        var downloaded = 0
        var failed = 0
        var consecutiveFailures = 0
        var paused = false
        onProgress(OfflineDownloadProgress(downloaded, pending.size, failed))

        for (key in pending) {
            // On cancellation the loop ends and a result is still returned, with paused false.
            if (!isActive) break
            val bytes = fetchWithRetry(key)
            if (bytes != null) {
                store.save(TileSource.key(key.zoom, key.x, key.y), bytes)
                // A success resets the streak, so only unbroken runs of failures reach the pause
                // threshold.
                consecutiveFailures = 0
            } else {
                failed += 1
                consecutiveFailures += 1
                // Too many failures in a row: stop and report the download as paused.
                if (consecutiveFailures >= OFFLINE_PAUSE_THRESHOLD) {
                    paused = true
                    onProgress(OfflineDownloadProgress(downloaded, pending.size, failed, paused))
                    // The break skips the increment below, so the tile that triggers the pause is
                    // not counted in downloaded.
                    break
                }
            }
            // Failed tiles are counted here too, so downloaded means tiles processed.
            downloaded += 1
            onProgress(OfflineDownloadProgress(downloaded, pending.size, failed))
        }

        OfflineDownloadResult(downloaded, pending.size, failed, paused)
    }

    private suspend fun fetchWithRetry(key: TileKey): ByteArray? {
        repeat(MAX_FETCH_ATTEMPTS) { attempt ->
            val bytes = fetch(key)
            if (bytes != null) return bytes
            if (attempt < MAX_FETCH_ATTEMPTS - 1) {
                // The waits grow linearly: 800 ms after the first failed round and 1,600 ms after
                // the second. There is no wait after the last round.
                delay(RETRY_DELAY_MS * (attempt + 1))
            }
        }
        return null
    }

    private fun fetch(key: TileKey): ByteArray? {
        // Servers are tried in the listed order, and the first body returned wins. An exception or
        // a non-2xx response moves on to the next server.
        for (base in TileSource.servers(appContext)) {
            val url = "$base${key.zoom}/${key.x}/${key.y}.png"
            val bytes = runCatching {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", TileSource.USER_AGENT)
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    response.body?.bytes()
                }
            }.getOrNull()
            if (bytes != null) return bytes
        }
        return null
    }

    companion object {
        const val MAX_TILES = 20_000

        private const val MAX_FETCH_ATTEMPTS = 3
        private const val RETRY_DELAY_MS = 800L
        private const val OFFLINE_PAUSE_THRESHOLD = 8
        private const val APPROX_TILE_BYTES = 14_000L
    }
}
