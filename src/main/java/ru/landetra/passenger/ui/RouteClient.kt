/*
 * Fetches a driving route between two coordinates, first from the app backend through ApiClient
 * and, if that yields nothing, from the public OSRM demo service over OkHttp. buildRoute returns
 * one RoutePlan, and buildRoutes returns a RouteOptions with a primary plan and at most one
 * distinct alternative. Both check a timed cache, then join a matching load already in progress,
 * and otherwise start a load on the IO dispatcher. Backend JSON is parsed by parseBackend and
 * parsePlan, and OSRM GeoJSON by parseGeometry. The caches and in-flight registries live in the
 * companion object, so every RouteClient instance shares them.
 */
package ru.landetra.passenger.ui

import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.landetra.passenger.data.ApiClient

class RouteClient {

    companion object {
        // Бесплатный OSRM demo: {lon},{lat} уже в порядке для сервиса.
        private const val BASE = "https://router.project-osrm.org/route/v1/driving/"
        private const val USER_AGENT = "LandeTraPassenger/0.1 (ru.landetra.passenger)"
        /**
         * Entries older than three minutes (180000 ms) are dropped on read by cached and
         * cachedOptions.
         */
        private const val CACHE_TTL_MS = 3 * 60 * 1000L
        /**
         * Each of the two caches holds at most 16 entries, and remember and rememberOptions evict
         * anything beyond that.
         */
        private const val CACHE_LIMIT = 16
        /**
         * Tolerance in degrees that sameGeometry uses when comparing sampled points.
         */
        private const val GEOMETRY_EPS = 1e-5
        /**
         * sameLength treats two plans as the same length when their distances differ by at most 3%
         * of the longer one.
         */
        private const val SAME_LENGTH_SHARE = 0.03f
        /**
         * Caps both the default alternatives count sent to the backend and how many alternatives
         * parseBackend keeps.
         */
        private const val ALTERNATIVES_LIMIT = 1
        private const val ALTERNATIVES_REQUESTED = 1

        /** Кэш ключуется по ~11м точности: дёрганье на ¼ квартала не дёргает сеть. */
        fun cacheKey(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): String =
            "%.4f,%.4f;%.4f,%.4f".format(fromLat, fromLng, toLat, toLng)

        /**
         * Extends cacheKey with the requested alternatives count, so the same coordinates ending
         * in "|1" and "|2" are cached separately.
         */
        fun optionsKey(
            fromLat: Double,
            fromLng: Double,
            toLat: Double,
            toLng: Double,
            alternatives: Int
        ): String = "${cacheKey(fromLat, fromLng, toLat, toLng)}|$alternatives"

        /**
         * A LinkedHashMap keeps insertion order, so the first key is the oldest stored and is the
         * one evicted.
         */
        private val cache = LinkedHashMap<String, Entry>()

        /** Дедуплицируем одновременные запросы на один маршрут. */
        private val inFlight = HashMap<String, Deferred<RoutePlan?>>()

        private val optionsCache = LinkedHashMap<String, OptionsEntry>()
        private val optionsInFlight = HashMap<String, Deferred<RouteOptions?>>()
    }

    /**
     * at is the System.currentTimeMillis stamp taken when the plan was stored, compared against
     * CACHE_TTL_MS.
     */
    private data class Entry(val at: Long, val plan: RoutePlan)

    private data class OptionsEntry(val at: Long, val options: RouteOptions)

    /**
     * callTimeout caps the whole OSRM call at 8 s, even when connect and read each stay within
     * their own limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Маршрут от точки до точки. Сначала пробуем бэкенд, при неудаче/пустом ответе — публичный
     * OSRM напрямую; null, если маршрут не получен. Результат кэшируется, одновременные запросы
     * на один ключ ждут одну и ту же загрузку.
     */
    suspend fun buildRoute(
        api: ApiClient,
        fromLat: Double, fromLng: Double, toLat: Double, toLng: Double
    ): RoutePlan? = coroutineScope {
        /**
         * Coordinates are rounded to four decimals, so 55.75123 and 55.75118 both become 55.7512
         * and share a result.
         */
        val key = cacheKey(fromLat, fromLng, toLat, toLng)
        cached(key)?.let { return@coroutineScope it }
        /**
         * Another caller is already loading this key, so this call waits for its result instead of
         * sending a second request.
         */
        inFlight[key]?.let { return@coroutineScope it.await() }
        // The load runs outside this caller's scope, so a joined caller still gets it when this
        // caller is cancelled.
        val job = CoroutineScope(Dispatchers.IO).async {
            val plan = fromBackend(api, fromLat, fromLng, toLat, toLng)
                ?: fromOsrm(fromLat, fromLng, toLat, toLng)
            // Failed lookups are not stored, so the next call for the same key tries the network
            // again.
            if (plan != null) remember(key, plan)
            plan
        }
        inFlight[key] = job
        // `finally` гарантирует снятие реестра и при отмене корутины, иначе key навсегда "in flight".
        try {
            job.await()
        } finally {
            inFlight.remove(key)
        }
    }

    /**
     * Варианты маршрута (основной + альтернативные) с бэкенда. При неудаче — только основной
     * маршрут из публичного OSRM, без альтернатив.
     */
    suspend fun buildRoutes(
        api: ApiClient,
        fromLat: Double, fromLng: Double, toLat: Double, toLng: Double,
        alternatives: Int = ALTERNATIVES_LIMIT
    ): RouteOptions? = coroutineScope {
        val key = optionsKey(fromLat, fromLng, toLat, toLng, alternatives)
        cachedOptions(key)?.let { return@coroutineScope it }
        optionsInFlight[key]?.let { return@coroutineScope it.await() }
        val job = CoroutineScope(Dispatchers.IO).async {
            val options = fromBackendOptions(api, fromLat, fromLng, toLat, toLng, alternatives)
                ?: RouteOptions(fromOsrm(fromLat, fromLng, toLat, toLng), emptyList())
            // When both the backend and OSRM fail, the primary is null; that result is returned
            // but not cached, so a later call retries.
            if (options.primary != null) rememberOptions(key, options)
            options
        }
        optionsInFlight[key] = job
        try {
            job.await()
        } finally {
            optionsInFlight.remove(key)
        }
    }

    /** Маршрут с бэкенда: найден → основной вариант, иначе null. */
    private suspend fun fromBackend(
        api: ApiClient,
        fromLat: Double, fromLng: Double, toLat: Double, toLng: Double
    ): RoutePlan? {
        // Any exception from the backend call becomes null, which makes buildRoute fall through to
        // OSRM.
        val body = runCatching { api.routeJson(fromLat, fromLng, toLat, toLng) }.getOrNull() ?: return null
        return parseBackend(body)?.primary
    }

    /** Варианты маршрута с бэкенда (с `alternatives`), null при ошибке. */
    private suspend fun fromBackendOptions(
        api: ApiClient,
        fromLat: Double, fromLng: Double, toLat: Double, toLng: Double,
        alternatives: Int
    ): RouteOptions? {
        val body = runCatching {
            api.routeJson(fromLat, fromLng, toLat, toLng, alternatives)
        }.getOrNull() ?: return null
        return parseBackend(body)
    }

    /**
     * Разобрать ответ бэкенда `{found, points[{lat,lng}], distanceM, durationS, alternatives[...]}`.
     * Пустой/нераспознанный ответ или `found=false` → null.
     */
    private fun parseBackend(body: String): RouteOptions? {
        val json = runCatching {
            // Because runCatching is inline, this return leaves parseBackend directly, so a blank
            // body yields null without any parse attempt.
            if (body.isBlank()) return null
            JSONObject(body)
        }.getOrNull() ?: return null
        if (!json.optBoolean("found", false)) return null
        val primary = parsePlan(json) ?: return null
        val alternatives = json.optJSONArray("alternatives")?.let { arr ->
            buildList {
                for (i in 0 until arr.length()) {
                    val alt = arr.optJSONObject(i) ?: continue
                    val plan = parsePlan(alt) ?: continue
                    // An alternative is kept when its sampled points differ from the primary or
                    // its length differs by more than 3%; only a plan that is a near copy on both
                    // counts is dropped.
                    if (!sameGeometry(plan.points, primary.points) || !sameLength(plan, primary)) add(plan)
                    // Stops after ALTERNATIVES_LIMIT kept plans, so the remaining array items are
                    // never parsed.
                    if (size >= ALTERNATIVES_LIMIT) break
                }
            }
        }.orEmpty()
        return RouteOptions(primary, alternatives)
    }

    private fun parsePlan(json: JSONObject): RoutePlan? {
        val pts = json.optJSONArray("points") ?: return null
        val list = ArrayList<Pair<Double, Double>>()
        for (i in 0 until pts.length()) {
            val p = pts.optJSONObject(i) ?: continue
            // A missing lat or lng comes through from optDouble as NaN, and the point is still
            // added.
            list.add(p.optDouble("lat") to p.optDouble("lng"))
        }
        // A route needs at least a start point and an end point, so fewer parsed points means no
        // plan.
        if (list.size < 2) return null
        return RoutePlan(
            points = list,
            distanceM = json.optDouble("distanceM", 0.0).toFloat(),
            minutes = (json.optDouble("durationS", 0.0) / 60.0).toInt()
        )
    }

    /** Публичный OSRM напрямую; кэширует вызывающий. Любая ошибка → null. */
    private fun fromOsrm(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): RoutePlan? =
        runCatching {
            // OSRM expects longitude before latitude in the path.
            val coords = "$fromLng,$fromLat;$toLng,$toLat"
            val url = BASE + coords + "?overview=full&geometries=geojson"
            val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
            // use closes the response whether the parse succeeds, returns null early or throws.
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val body = resp.body?.string() ?: return@use null
                val routes = JSONObject(body).optJSONArray("routes")
                    ?.takeIf { it.length() > 0 } ?: return@use null
                val route = routes.getJSONObject(0)
                // A missing geometry gives an empty list and is rejected here; a malformed
                // coordinate pair makes getJSONArray or getDouble throw, which runCatching turns
                // into null.
                val points = parseGeometry(route).takeIf { it.size >= 2 } ?: return@use null
                RoutePlan(
                    points = points,
                    distanceM = route.optDouble("distance", 0.0).toFloat(),
                    minutes = (route.optDouble("duration", 0.0) / 60.0).toInt()
                )
            }
        }.getOrNull()

    private fun sameGeometry(a: List<Pair<Double, Double>>, b: List<Pair<Double, Double>>): Boolean {
        if (a.isEmpty() || b.isEmpty() || a.size != b.size) return false
        // Only the first, middle and last points are compared; for five points the indices are 0,
        // 2 and 4.
        val samples = intArrayOf(0, a.size / 2, a.size - 1)
        return samples.all { i ->
            val (alat, alng) = a[i]
            val (blat, blng) = b[i]
            abs(alat - blat) < GEOMETRY_EPS && abs(alng - blng) < GEOMETRY_EPS
        }
    }

    private fun sameLength(a: RoutePlan, b: RoutePlan): Boolean {
        val diff = abs(a.distanceM - b.distanceM)
        val scale = maxOf(a.distanceM, b.distanceM)
        // For example, 10000 m and 10250 m differ by 250, which is under 3% of 10250 (307.5), so
        // they match; 10000 m and 10400 m differ by 400 and do not. Two distances that are both
        // zero or negative always match.
        return scale <= 0f || diff <= scale * SAME_LENGTH_SHARE
    }

    /** OSRM geometry — GeoJSON-пары [lng, lat] → наши (lat, lng). */
    private fun parseGeometry(route: JSONObject): List<Pair<Double, Double>> {
        val coords = route.optJSONObject("geometry")?.optJSONArray("coordinates") ?: return emptyList()
        val out = ArrayList<Pair<Double, Double>>()
        for (i in 0 until coords.length()) {
            val pt = coords.getJSONArray(i)
            out.add(pt.getDouble(1) to pt.getDouble(0)) // [lng,lat] -> (lat,lng)
        }
        return out
    }

    // Loads store on IO threads while callers read on theirs, so each cache is used under its own
    // lock.
    private fun cached(key: String): RoutePlan? = synchronized(cache) {
        val entry = cache[key] ?: return null
        // Expired entries are removed when they are read, not by a timer.
        if (System.currentTimeMillis() - entry.at > CACHE_TTL_MS) { cache.remove(key); return null }
        return entry.plan
    }

    private fun remember(key: String, plan: RoutePlan) = synchronized(cache) {
        cache[key] = Entry(System.currentTimeMillis(), plan)
        // Overwriting an existing key keeps its original position in a LinkedHashMap, so a
        // refreshed entry can be evicted before newer ones.
        while (cache.size > CACHE_LIMIT) cache.remove(cache.keys.first())
    }

    private fun cachedOptions(key: String): RouteOptions? = synchronized(optionsCache) {
        val entry = optionsCache[key] ?: return null
        if (System.currentTimeMillis() - entry.at > CACHE_TTL_MS) {
            optionsCache.remove(key)
            return null
        }
        return entry.options
    }

    private fun rememberOptions(key: String, options: RouteOptions) = synchronized(optionsCache) {
        optionsCache[key] = OptionsEntry(System.currentTimeMillis(), options)
        while (optionsCache.size > CACHE_LIMIT) optionsCache.remove(optionsCache.keys.first())
    }
}
