/*
 * Loads map tiles as RGB_565 bitmaps by a zoom/x/y key. It tries an in-memory LRU first, then the
 * offline store, then a file under filesDir, and only then the network. Network sources are the
 * own tile server, built from the current API base, followed by public OSM mirrors. Two
 * consecutive request exceptions from the own server skip it for five minutes. A download is kept
 * in memory and on disk, and also in the offline store while offlineActive returns true. When the
 * network is offline or throttled, nothing is fetched and null is returned.
 */
package ru.landetra.passenger.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.landetra.passenger.data.NetworkQuality
import ru.landetra.passenger.data.ServerEndpoints

/** Загрузка тайлов OSM с кэшированием (память + диск). Тайлы открытого OpenStreetMap. */
class TileSource(
    context: Context,
    private val offlineActive: () -> Boolean = { false },
) {

    // Default client for public mirrors, allowing up to six parallel requests per host.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .dispatcher(Dispatcher().apply { maxRequestsPerHost = MAX_PARALLEL_TILE_REQUESTS })
        .build()

    // «Медленный» клиент: при слабой сети (NetworkQuality.shouldThrottleMap)
    // режем параллелизм до 1 запроса на хост.
    private val slowClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .dispatcher(Dispatcher().apply { maxRequestsPerHost = 1 })
        .build()
    private val appContext = context.applicationContext
    // Отдельный клиент для своего тайл-сервера: короткие таймауты, чтобы
    // при недоступности быстро перейти к публичным OSM-зеркалам.
    private val ownClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .dispatcher(Dispatcher().apply { maxRequestsPerHost = MAX_PARALLEL_TILE_REQUESTS })
        .build()
    // Resolved once at construction, so this instance keeps using the base it saw here.
    private val ownServer: String? = tileServerBase(appContext)
    // После OWN_FAILURE_THRESHOLD неудач подряд свой сервер пропускается
    // на OWN_BACKOFF_MS.
    @Volatile private var ownBackoffUntil = 0L
    // Counts consecutive request exceptions from the own server; it is cleared by any completed
    // response and when backoff starts.
    @Volatile private var ownFailures = 0
    // Holds at most 48 bitmaps, counted per entry rather than by bytes.
    private val memory = LruCache<String, Bitmap>(MEMORY_TILE_LIMIT)
    // Disk cache directory with flat names, e.g. key 12/2475/1280 becomes file 12_2475_1280.
    private val dir = File(context.filesDir, "osm-tiles")
    private val offline = OfflineTileStore(context)

    // Both steps are wrapped in runCatching, so a file error cannot stop construction.
    init {
        // Переносим тайлы из старого каталога в cacheDir в filesDir.
        runCatching { migrateLegacyCache(context) }
        // Ограничиваем дисковый кэш по размеру и числу файлов.
        runCatching { trimCache() }
    }

    /**
     * Порядок источников тайла: свой сервер первым, публичные зеркала после —
     * пока он не в backoff после последовательных сбоев (см. [noteOwnFailure]).
     */
    private fun tileServers(): List<String> {
        val own = ownServer ?: return PUBLIC_SERVERS
        if (System.currentTimeMillis() < ownBackoffUntil) return PUBLIC_SERVERS
        return listOf(own) + PUBLIC_SERVERS
    }

    // The own server always gets its short-timeout client; mirrors use slowClient only while the
    // network is throttled.
    private fun tileClient(server: String): OkHttpClient =
        if (server == ownServer) ownClient
        else if (NetworkQuality.shouldThrottleMap(appContext)) slowClient
        else client

    // With a threshold of 2, the first failure sets the count to 1. The second resets it to 0 and
    // starts the backoff, so counting restarts afterwards.
    private fun noteOwnFailure() {
        ownFailures++
        if (ownFailures >= OWN_FAILURE_THRESHOLD) {
            ownFailures = 0
            ownBackoffUntil = System.currentTimeMillis() + OWN_BACKOFF_MS
        }
    }

    // Copies only files missing from the new directory, then removes the old one even if some
    // copies failed.
    private fun migrateLegacyCache(context: Context) {
        val legacy = File(context.cacheDir, "osm-tiles")
        if (!legacy.isDirectory) return
        dir.mkdirs()
        legacy.listFiles()?.forEach { f ->
            val dest = File(dir, f.name)
            if (!dest.exists()) runCatching { f.copyTo(dest) }
        }
        legacy.deleteRecursively()
    }

    private fun trimCache() {
        // Sorted oldest-modified first, so the least recently written tiles are evicted first.
        // Returns when the directory cannot be listed.
        val files = dir.listFiles()?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        var count = files.size
        for (f in files) {
            if (total <= CACHE_MAX_BYTES && count <= CACHE_MAX_FILES) break
            val len = f.length()
            // Totals drop only for files actually deleted, so a file that cannot be deleted keeps
            // counting.
            if (f.delete()) { total -= len; count-- }
        }
    }

    // Runs on IO, and every tier that yields a decodable bitmap also fills memory. Bytes from the
    // offline store that fail to decode fall through to the disk file.
    suspend fun load(key: String): Bitmap? = withContext(Dispatchers.IO) {
        memory[key]?.let { return@withContext it }

        offline.load(key)?.let { bytes ->
            decode(bytes)?.let { bitmap ->
                memory.put(key, bitmap)
                return@withContext bitmap
            }
        }

        val file = File(dir, key.replace('/', '_'))
        if (file.exists()) {
            decode(file.readBytes())?.let {
                memory.put(key, it)
                return@withContext it
            }
            // A file that fails to decode is deleted so a later call fetches it again.
            file.delete()
        }

        if (NetworkQuality.isOffline(appContext)) return@withContext null
        if (NetworkQuality.shouldThrottleMap(appContext)) return@withContext null

        // An error status, a missing body or undecodable bytes moves on to the next server; null
        // after all fail.
        for (server in tileServers()) {
            val bytes = fetch("$server$key.png", server) ?: continue
            val bitmap = decode(bytes) ?: continue
            memory.put(key, bitmap)
            if (offlineActive()) {
                offline.save(key, bytes)
            }
            // Disk write errors are ignored; the bitmap is still returned.
            runCatching {
                dir.mkdirs()
                file.writeBytes(bytes)
            }
            return@withContext bitmap
        }
        null
    }

    private suspend fun fetch(url: String, server: String): ByteArray? = withContext(Dispatchers.IO) {
        val result = runCatching {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .build()
            tileClient(server).newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                response.body?.bytes()
            }
        }
        // Only exceptions count toward own-server backoff. Any response, even an error status,
        // clears the count.
        result.onFailure { if (server == ownServer) noteOwnFailure() }
            .onSuccess { if (server == ownServer) ownFailures = 0 }
        result.getOrNull()
    }

    private fun decode(bytes: ByteArray?): Bitmap? {
        if (bytes == null) return null
        // RGB_565 uses two bytes per pixel and drops alpha, e.g. 256x256x2 = 131072 bytes, or 128
        // KiB, per tile.
        val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
        return runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) }.getOrNull()
    }

    companion object {
        const val USER_AGENT = "LandeTraPassenger/0.1 (ru.landetra.passenger)"
        private const val MAX_PARALLEL_TILE_REQUESTS = 6

        private const val OWN_FAILURE_THRESHOLD = 2
        private const val OWN_BACKOFF_MS = 5 * 60 * 1000L
        internal val SERVERS: List<String> get() = PUBLIC_SERVERS
        private const val MEMORY_TILE_LIMIT = 48
        private const val CACHE_MAX_BYTES = 400L * 1024L * 1024L
        private const val CACHE_MAX_FILES = 40_000
        /**
         * load appends .png to this key after the server base, e.g. key(12, 2475, 1280) requests
         * 12/2475/1280.png.
         */
        fun key(zoom: Int, x: Int, y: Int) = "$zoom/$x/$y"

        // Публичные OSM-зеркала — запасной слой после своего тайл-сервера.
        internal val PUBLIC_SERVERS = listOf(
            "https://tile.openstreetmap.org/",
            "https://tile.openstreetmap.de/",
        )

        /** `<base>/map/tiles/` текущего API-сервера из `ServerEndpoints.currentBase()`;
         * null, если база пустая или не получена. */
        internal fun tileServerBase(context: Context): String? =
            runCatching {
                // Trailing slashes are stripped, so exactly one slash precedes map/tiles/; a blank
                // base or any exception gives null.
                ServerEndpoints(context).currentBase().trimEnd('/').ifBlank { null }?.let {
                    "$it/map/tiles/"
                }
            }.getOrNull()

        /** Полный fallback-список как его видят сами тайлы — свой, потом публичные. */
        internal fun servers(context: Context): List<String> =
            listOfNotNull(tileServerBase(context)) + PUBLIC_SERVERS
    }
}
