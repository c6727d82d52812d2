package ru.landetra.passenger.data

import android.location.Location
import android.net.Network
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.NoRouteToHostException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiClient(private val session: SessionStore) {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val endpoints = ServerEndpoints(session.appContext)
    private val networkRoute = NetworkRoute(session.appContext)
    private val boundClient = AtomicReference<Pair<Network, OkHttpClient>?>(null)

    private val connectionPool = ConnectionPool(4, 10, TimeUnit.MINUTES)

    private fun retryInterceptor(maxAttempts: Int) = Interceptor { chain ->
        val request = chain.request()
        var lastError: IOException? = null
        var response: Response? = null
        for (attempt in 0 until maxAttempts) {
            try {
                response = chain.proceed(request)
                break
            } catch (error: IOException) {
                lastError = error
                if (!mayRepeat(request, error)) break
                if (attempt < maxAttempts - 1) {
                    Thread.sleep(1_000L shl attempt) // 1с, 2с, …
                }
            }
        }
        response ?: throw (lastError ?: IOException("Запрос не выполнен"))
    }

    private fun mayRepeat(request: Request, error: IOException): Boolean {
        val safeMethod = when (request.method) {
            "POST", "PATCH", "PUT" -> false // может уже дойти — не рискуем дублем
            else -> true
        }
        // даже небезопасный метод кандидат, если запрос точно ещё не ушёл
        return safeMethod || error is ConnectException || error is UnknownHostException ||
            error is NoRouteToHostException
    }

    private val wifiHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .connectionPool(connectionPool)
        .dispatcher(narrowDispatcher())
        .retryOnConnectionFailure(true)
        .addInterceptor(NetworkQuality.economyInterceptor(session.appContext))
        .addInterceptor(retryInterceptor(maxAttempts = 2))
        .build()

    private val geocodeHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(GEOCODE_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(GEOCODE_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .callTimeout(GEOCODE_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    private val mobileHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(100, TimeUnit.SECONDS)
            .connectionPool(connectionPool)
            .dispatcher(narrowDispatcher())
            .retryOnConnectionFailure(true)
            .addInterceptor(NetworkQuality.economyInterceptor(session.appContext))
            .addInterceptor(retryInterceptor(maxAttempts = 3))
            .build()
    }

    private val queue = OfflineQueue(session.appContext)

    private fun narrowDispatcher(): Dispatcher = Dispatcher().apply { maxRequestsPerHost = 2 }

    private fun httpClient(): OkHttpClient {
        val tier = NetworkQuality.tier(session.appContext)
        val baseClient = if (tier == ConnectionTier.WIFI && !NetworkQuality.isSlow(session.appContext)) {
            wifiHttp
        } else {
            mobileHttp
        }
        val network = networkRoute.boundNetwork() ?: return baseClient
        val cached = boundClient.get()
        if (cached != null && cached.first == network && cached.second.connectTimeoutMillis == baseClient.connectTimeoutMillis) {
            return cached.second
        }
        // Клиент, привязанный к выбранной сети: и сокеты, и DNS идут через неё.
        val bound = baseClient.newBuilder()
            .socketFactory(network.socketFactory)
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> = network.getAllByName(hostname).toList()
            })
            .build()
        boundClient.set(network to bound)
        return bound
    }

    fun requestOtp(phone: String, displayName: String): OtpRequestResult {
        val payload = JSONObject()
            .put("phone", phone)
            .put("role", "passenger")
            .put("displayName", displayName)
        val response = request("POST", "/auth/otp/request", payload, authenticated = false)
        return OtpRequestResult(
            response.optBoolean("isNewUser", false),
            if (response.has("code") && !response.isNull("code")) response.optString("code") else null,
            response.optLong("expiresIn", 300),
            response.optLong("resendAfter", 30),
            response.optString("hint", "Код подтверждения отправлен уведомлением"),
        )
    }

    fun verifyOtp(phone: String, code: String, displayName: String): TokenPair {
        val payload = JSONObject()
            .put("phone", phone)
            .put("code", code)
            .put("role", "passenger")
            .put("displayName", displayName)
        val response = request("POST", "/auth/otp/verify", payload, authenticated = false)
        val tokens = response.toTokenPair()
        session.save(tokens, phone, displayName)
        return tokens
    }

    fun me(): CurrentUser = request("GET", "/auth/me").toCurrentUser()

    fun logout() {
        val refreshToken = session.refreshToken
        if (!refreshToken.isNullOrBlank()) {
            runCatching {
                request("POST", "/auth/logout", JSONObject().put("refreshToken", refreshToken), authenticated = false)
            }
        }
        session.clear()
    }

    // Человеческий адрес по координатам.
    fun reverseGeocode(lat: Double, lng: Double): String? = reverseAddress(lat, lng)?.label

    // Полный ответ обратного геокодинга: label + road/city.
    private fun reverseAddress(lat: Double, lng: Double): ReverseAddress? {
        val key = "${roundCoord(lat)},${roundCoord(lng)}"
        reverseCache[key]?.let { return it }
        val response = serverObject("GET", "/geocoding/reverse?lat=${coord(lat)}&lng=${coord(lng)}") ?: return null
        val label = response.optStringOrNull("label") ?: return null
        val address = ReverseAddress(
            label = label,
            road = response.optStringOrNull("road"),
            locality = response.optStringOrNull("city"),
        )
        if (reverseCache.size > ADDRESS_CACHE_LIMIT) reverseCache.clear()
        reverseCache[key] = address
        return address
    }

    // Фиксируем подтвержденный адрес на сервере; ошибки игнорируются.
    fun rememberPlace(label: String, lat: Double, lng: Double) {
        runCatching {
            serverText("POST", "/geocoding/remember", JSONObject().put("label", label).put("lat", lat).put("lng", lng))
        }
    }

    // Единый автодополнятор для "откуда" и "куда" — прямой геокодинг по тексту.
    fun searchAddress(
        query: String,
        lat: Double? = null,
        lng: Double? = null,
        limit: Int = SUGGESTIONS_LIMIT,
        nearbyFirst: Boolean = true,
    ): List<AddressSuggestion> {
        val text = query.trim()
        if (text.length < 3) return emptyList()

        val key = "$text|${lat?.let { roundCoord(it) }}|${lng?.let { roundCoord(it) }}|$limit|${if (nearbyFirst) 1 else 0}"
        addressCache[key]?.let { return it }

        val path = buildString {
            append("/geocoding/search?q=").append(URLEncoder.encode(text, "UTF-8"))
            append("&limit=").append(limit.coerceIn(1, 20))
            if (lat != null && lng != null) {
                append("&lat=").append(coord(lat)).append("&lng=").append(coord(lng))
            }
            if (!nearbyFirst) append("&nearby=false")
        }
        val results = runCatching {
            // Нет ответа (отмена или ошибка) — пустой список, без кэша.
            val value = geocodeRequest(path, cancelPreviousSearch = nearbyFirst, cancelable = nearbyFirst).answer?.value
                ?: return emptyList()
            parseSuggestions(value, lat, lng)
        }.getOrDefault(emptyList())
        if (results.isNotEmpty()) {
            if (addressCache.size > ADDRESS_CACHE_LIMIT) addressCache.clear()
            addressCache[key] = results
        }
        return results
    }

    // Геокодинг идёт с малым таймаутом через отдельный пул.
    private fun geocodeRequest(path: String, cancelPreviousSearch: Boolean = false, cancelable: Boolean = false): GeocodeResult<String> {
        val base = endpoints.currentBase().trimEnd('/')
        val builder = Request.Builder().url("$base$path")
        session.accessToken?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        val call = geocodeHttp.newCall(builder.build())
        if (cancelPreviousSearch) {
            activeSearchCall.getAndSet(call)?.let { runCatching { it.cancel() } }
        }
        if (cancelable) activeGeocodeCalls.add(call)
        val future = submitGeocode(call)
        val answer = try {
            future.get(GEOCODE_SERVER_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            null
        }
        // Отмена: call.cancel() прерывает HTTP и future завершается null;
        // отмену отличаем по флагу call.isCanceled().
        if (answer == null && call.isCanceled()) {
            if (cancelable) activeGeocodeCalls.remove(call)
            if (cancelPreviousSearch) activeSearchCall.compareAndSet(call, null)
            return GeocodeResult(answer = null, canceled = true)
        }
        if (answer == null) runCatching { call.cancel() }
        if (cancelable) activeGeocodeCalls.remove(call)
        if (cancelPreviousSearch) activeSearchCall.compareAndSet(call, null)
        if (answer?.code == 401) {
            return GeocodeResult(answer = serverText("GET", path)?.let { GeocodeAnswer(it) }, canceled = false)
        }
        return GeocodeResult(
            answer = answer?.body?.let { GeocodeAnswer(it) },
            canceled = false,
        )
    }

    private fun submitGeocode(call: Call): Future<GeocodeResponse?> = geocodePool.submit(Callable {
        runCatching {
            call.execute().use { response ->
                val body = response.body?.string()?.trim()?.takeIf { it.isNotBlank() }
                GeocodeResponse(code = response.code, body = body)
            }
        }.getOrNull()
    })

    fun cancelAddressSearch() {
        activeSearchCall.getAndSet(null)?.let { runCatching { it.cancel() } }
        activeGeocodeCalls.toList().forEach { runCatching { it.cancel() } }
    }

    private class GeocodeResponse(val code: Int, val body: String?)

    /** Ответ + признак отмены: отличить cancel от «не найдено/ошибка». */
    private class GeocodeResult<out T>(val answer: GeocodeAnswer<T>?, val canceled: Boolean)

    private fun roundCoord(value: Double): String = String.format("%.4f", value)

    fun geocodeAddress(query: String, lat: Double? = null, lng: Double? = null): Pair<Double, Double>? {
        val dest = searchAddress(query, lat, lng, limit = 1, nearbyFirst = false).firstOrNull() ?: return null
        return dest.lat to dest.lng
    }

    private fun resolvePickupCoords(pickup: String, location: Location?, pickupPoint: Pair<Double, Double>?, pickupFromGps: Boolean): Pair<Double, Double>? {
        pickupPoint?.let { return it }
        val fromGps = location?.let { it.latitude to it.longitude }
        if (pickupFromGps && fromGps != null) return fromGps
        return geocodeAddress(pickup, location?.latitude, location?.longitude) ?: fromGps
    }

    // Ближайшие подсказки адреса к текущей геопозиции.
    fun nearbyAddresses(lat: Double, lng: Double, limit: Int = SUGGESTIONS_LIMIT): List<AddressSuggestion> {
        val origin = reverseAddress(lat, lng) ?: return emptyList()
        val originSuggestion = AddressSuggestion(origin.label, lat, lng, origin.locality, 0)
        val nearbyQuery = listOfNotNull(origin.road, origin.locality).joinToString(", ")
        if (nearbyQuery.isBlank()) return listOf(originSuggestion)
        return (listOf(originSuggestion) +
            searchAddress(nearbyQuery, lat, lng, limit = limit).filterNot { it.label == originSuggestion.label }).take(limit)
    }

    fun quote(
        pickup: String,
        dropoff: String,
        vehicleClass: String,
        location: Location? = null,
        pickupPoint: Pair<Double, Double>? = null,
        dropoffPoint: Pair<Double, Double>? = null,
        pickupFromGps: Boolean = false,
        pickupNote: String? = null,
        viaAddress: String? = null,
        viaPoint: Pair<Double, Double>? = null,
        discountPercent: Int = 0,
    ): RidePricing {
        val payload = JSONObject()
            .put("pickupAddress", pickup)
            .put("vehicleClass", vehicleClass)
            .apply { if (dropoff.isNotBlank()) put("dropoffAddress", dropoff) }
            .apply { if (!pickupNote.isNullOrBlank()) put("pickupNote", pickupNote) }
            .apply {
                if (!viaAddress.isNullOrBlank()) {
                    put("viaAddress", viaAddress)
                    if (viaPoint != null) put("viaLat", viaPoint.first).put("viaLng", viaPoint.second)
                }
            }
            .apply { if (discountPercent > 0) put("discountPercent", discountPercent) }
        resolvePickupCoords(pickup, location, pickupPoint, pickupFromGps)?.let { (lat, lng) ->
            payload.put("pickupLat", lat).put("pickupLng", lng)
        }
        dropoffPoint?.let { (lat, lng) -> payload.put("dropoffLat", lat).put("dropoffLng", lng) }
        return request("POST", "/rides/quote", payload).toRidePricing() ?: throw ApiException("Не удалось рассчитать цену")
    }

    fun createRide(
        pickup: String,
        dropoff: String,
        vehicleClass: String,
        comment: String,
        location: Location? = null,
        pickupNote: String? = null,
        pickupPoint: Pair<Double, Double>? = null,
        dropoffPoint: Pair<Double, Double>? = null,
        entrance: Int = 0,
        openEnded: Boolean = false,
        pickupFromGps: Boolean = false,
        discountPercent: Int = 0,
        viaAddress: String? = null,
        viaPoint: Pair<Double, Double>? = null,
    ): Ride {
        val payload = JSONObject()
            .put("pickupAddress", pickup)
            .put("vehicleClass", vehicleClass)
            .apply { if (discountPercent > 0) put("discountPercent", discountPercent) }
            // Адрес «куда» опционален: пустое поле уходит как openEnded.
            .apply {
                if (dropoff.isNotBlank()) {
                    put("dropoffAddress", dropoff)
                } else {
                    put("openEnded", true)
                }
            }
        resolvePickupCoords(pickup, location, pickupPoint, pickupFromGps)?.let { (lat, lng) ->
            payload.put("pickupLat", lat).put("pickupLng", lng)
        }
        dropoffPoint?.let { (lat, lng) -> payload.put("dropoffLat", lat).put("dropoffLng", lng) }
        if (!viaAddress.isNullOrBlank()) {
            payload.put("viaAddress", viaAddress)
            if (viaPoint != null) payload.put("viaLat", viaPoint.first).put("viaLng", viaPoint.second)
        }
        if (comment.isNotBlank()) payload.put("comment", comment)
        if (!pickupNote.isNullOrBlank()) payload.put("pickupNote", pickupNote)
        if (entrance > 0) payload.put("entrance", entrance)
        if (openEnded) payload.put("openEnded", true)
        return request("POST", "/rides", payload).toRide()
    }

    // Адреса, которые пассажир указывал сам, без повторов.
    @Throws(JSONException::class)
    fun learnedPlaces(): List<String> {
        val list = JSONArray(listView("/rides/places"))
        val result = mutableListOf<String>()
        for (i in 0 until list.length()) {
            val label = list.optJSONObject(i)?.optString("place").orEmpty()
            if (label.isNotBlank() && label !in result) result.add(label)
        }
        return result
    }

    // Есть ли свободные водители рядом с переданной точкой.
    fun nearbyDrivers(lat: Double, lng: Double): NearbySupply {
        val response = JSONObject(getView("/rides/nearby?lat=${coord(lat)}&lng=${coord(lng)}"))
        return NearbySupply(
            response.optInt("drivers", 0),
            if (response.isNull("nearestM")) null else response.optInt("nearestM"),
        )
    }

    fun favorites(): List<FavoriteRoute> = JSONArray(listView("/rides/favorites")).toFavoriteRoutes()

    fun createFavorite(
        title: String,
        pickup: String,
        dropoff: String,
        vehicleClass: String,
        location: Location? = null,
        pickupNote: String? = null,
        pickupPoint: Pair<Double, Double>? = null,
        dropoffPoint: Pair<Double, Double>? = null,
        entrance: Int = 0,
        pickupFromGps: Boolean = false,
    ): FavoriteRoute {
        val payload = JSONObject()
            .put("title", title)
            .put("pickupAddress", pickup)
            .put("dropoffAddress", dropoff)
            .put("vehicleClass", vehicleClass)
        resolvePickupCoords(pickup, location, pickupPoint, pickupFromGps)?.let { (lat, lng) ->
            payload.put("pickupLat", lat).put("pickupLng", lng)
        }
        dropoffPoint?.let { (lat, lng) -> payload.put("dropoffLat", lat).put("dropoffLng", lng) }
        if (!pickupNote.isNullOrBlank()) payload.put("pickupNote", pickupNote)
        if (entrance > 0) payload.put("entrance", entrance)
        return request("POST", "/rides/favorites", payload).toFavoriteRoute()
    }

    fun orderFavorite(id: String, comment: String = "", discountPercent: Int = 0): Ride {
        val payload = JSONObject().apply {
            if (comment.isNotBlank()) put("comment", comment)
            if (discountPercent > 0) put("discountPercent", discountPercent)
        }
        return request("POST", "/rides/favorites/$id/order", payload).toRide()
    }

    fun deleteFavorite(id: String) {
        raw("DELETE", "/rides/favorites/$id")
    }

    // Баланс скидок пассажира.
    fun discountBalance(): DiscountBalance = request("GET", "/rides/discount").toDiscountBalance()

    // Применить скидку к уже созданной заявке.
    fun applyDiscount(rideId: String, percent: Int): Ride =
        request("POST", "/rides/$rideId/discount", JSONObject().put("percent", percent)).toRide()

    // Отмечен ли водитель заявки как предпочтительный.
    fun preferredDriver(rideId: String): Boolean =
        request("GET", "/rides/$rideId/preferred-driver").optBoolean("preferred", false)

    fun setPreferredDriver(rideId: String, preferred: Boolean): Boolean =
        request(
            "POST",
            "/rides/$rideId/preferred-driver",
            JSONObject().put("preferred", preferred),
        ).optBoolean("preferred", preferred)

    fun currentRide(): Ride? {
        val response = JSONObject(getView("/rides/current"))
        return if (response.has("id")) response.toRide() else null
    }

    fun history(): List<Ride> = JSONArray(listView("/rides/history")).toRides()

    fun cancel(id: String): Ride = request("POST", "/rides/$id/cancel").toRide()

    @Throws(JSONException::class)
    fun setPickupNote(note: String): Ride =
        request("POST", "/rides/pickup-note", JSONObject().put("note", note)).toRide()

    @Throws(JSONException::class)
    fun setMeetingPoint(lat: Double, lng: Double, note: String? = null): Ride =
        request("POST", "/rides/meeting-point", JSONObject().put("lat", lat).put("lng", lng).apply {
            if (!note.isNullOrBlank()) put("note", note)
        }).toRide()

    fun rideChat(rideId: String, before: String? = null): RideChatInbox {
        val suffix = if (before.isNullOrBlank()) "" else "?before=$before"
        val payload = getView("/rides/$rideId/chat$suffix")
        val root = JSONObject(payload)
        val messages = root.optJSONArray("messages")
        val list = buildList {
            if (messages != null) {
                for (index in 0 until messages.length()) {
                    messages.optJSONObject(index)?.let { add(it.toRideChatMessage()) }
                }
            }
        }
        return RideChatInbox(
            root.optString("rideId", rideId),
            list,
            root.optInt("unreadCount", 0),
            root.optBoolean("hasMore", false),
            if (root.has("peerName") && !root.isNull("peerName")) root.optString("peerName") else null,
        )
    }

    fun rideChatSummary(rideId: String): RideChatSummary {
        val root = JSONObject(getView("/rides/$rideId/chat/summary"))
        return RideChatSummary(
            root.optString("rideId", rideId),
            root.optInt("unreadCount", 0),
            root.optJSONObject("lastMessage")?.toRideChatMessage(),
            if (root.has("peerName") && !root.isNull("peerName")) root.optString("peerName") else null,
        )
    }

    fun sendRideChat(
        rideId: String,
        body: String,
        audioBase64: String? = null,
        audioMime: String? = null,
        audioDurationMs: Int? = null,
    ): RideChatMessage {
        val payload = JSONObject().put("body", body.trim())
        if (!audioBase64.isNullOrBlank()) {
            payload.put("audioBase64", audioBase64)
            payload.put("audioMime", audioMime ?: "audio/mp4")
            if (audioDurationMs != null) payload.put("audioDurationMs", audioDurationMs)
        }
        return request("POST", "/rides/$rideId/chat", payload).toRideChatMessage()
    }

    fun markRideChatRead(rideId: String) {
        request("POST", "/rides/$rideId/chat/read")
    }

    // Аудио сообщения чата: сначала из локального файла, иначе с сервера с сохранением на диск.
    @Throws(IOException::class)
    fun rideChatAudio(rideId: String, messageId: String): ByteArray? {
        val root = File(session.appContext.filesDir, "ride-chat")
        root.mkdirs()
        val file = File(root, messageId).takeIf { isDirectChild(root, it) }
        if (file != null && file.exists() && file.length() > 0) return runCatching { file.readBytes() }.getOrNull()
        val path = "/rides/$rideId/chat/$messageId/audio"
        var response = execute("GET", path, null, authenticated = true)
        if (response.code == 401 && refreshTokens()) {
            response.close()
            response = execute("GET", path, null, authenticated = true)
        }
        response.use {
            if (!it.isSuccessful) return null
            val bytes = it.body?.bytes() ?: return null
            if (file != null) runCatching { file.writeBytes(bytes) }
            return bytes
        }
    }

    // Файл лежит непосредственно в каталоге base (без выхода через «..»).
    private fun isDirectChild(base: File, file: File): Boolean =
        runCatching { file.canonicalFile.parentFile == base.canonicalFile }.getOrDefault(false)

    private fun JSONObject.toRideChatMessage() = RideChatMessage(
        optString("id"),
        optString("rideId"),
        optString("author", "driver"),
        optString("body"),
        optBoolean("hasAudio", false),
        if (has("audioMime") && !isNull("audioMime")) optString("audioMime") else null,
        if (has("audioDurationMs") && !isNull("audioDurationMs")) optInt("audioDurationMs") else null,
        if (has("readAt") && !isNull("readAt")) optString("readAt") else null,
        optString("createdAt"),
    )

    fun routeJson(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double, alternatives: Int = 0): String {
        val path = buildString {
            append("/routing/route?fromLat=").append(coord(fromLat))
            append("&fromLng=").append(coord(fromLng))
            append("&toLat=").append(coord(toLat))
            append("&toLng=").append(coord(toLng))
            if (alternatives > 0) append("&alternatives=").append(alternatives)
        }
        return runCatching { routeResponse(path) }.getOrDefault("")
    }

    @Throws(IOException::class)
    private fun routeResponse(path: String): String {
        var response = execute("GET", path, null, authenticated = true)
        if (response.code == 401 && refreshTokens()) {
            response.close()
            response = execute("GET", path, null, authenticated = true)
        }
        response.use {
            if (!it.isSuccessful) return ""
            val body = it.body?.string().orEmpty().trim()
            return if (body.isBlank() || body == "null") "" else body
        }
    }

    private fun coord(value: Double): String = String.format(Locale.US, "%.6f", value)

    private fun request(method: String, path: String, body: JSONObject? = null, authenticated: Boolean = true): JSONObject {
        val raw = raw(method, path, body, authenticated).trim()
        if (raw.isBlank() || raw == "null") return JSONObject()
        return JSONObject(raw)
    }

    private fun getView(path: String): String {
        val text = try {
            raw("GET", path)
        } catch (e: IOException) {
            return "{}"
        }
        return text.trim().takeIf { it.isNotBlank() && it != "null" } ?: "{}"
    }

    private fun listView(path: String): String {
        val text = try {
            raw("GET", path)
        } catch (e: IOException) {
            return "[]"
        }
        return text.trim().takeIf { it.isNotBlank() && it != "null" } ?: "[]"
    }

    private fun raw(method: String, path: String, body: JSONObject? = null, authenticated: Boolean = true): String {
        val payload = body?.toString()?.toRequestBody(jsonType)
        // GET кэшируем. Шлём ETag — сервер на неизменившемся ответе отдаст 304 без тела.
        val cacheKey = if (method == "GET") cacheKey(path) else null
        val response = try {
            execute(method, path, payload, authenticated, cacheKey?.let(queue::cachedEtag)).also {
                NetworkQuality.reportSuccess()
            }
        } catch (error: IOException) {
            // Сбой связи: execute уже перебрал адреса сервера.
            NetworkQuality.reportFailure()
            // Мутация при пропавшей связи не теряется: встаёт в очередь и уйдёт при возврате.
            if (method != "GET") {
                queueMutation(method, path, body)
                throw error
            }
            // Нет сети — отдаём последнее закэшированное значение, если оно есть.
            return queue.cached(path) ?: throw error
        }
        return if (response.code == 401 && authenticated && refreshTokens()) {
            response.close()
            val retried = execute(method, path, payload, authenticated, cacheKey?.let(queue::cachedEtag))
            if (retried.code == NOT_MODIFIED && cacheKey != null) queue.cached(path).orEmpty() else readOrThrow(retried)
        } else if (method == "GET" && response.code == NOT_MODIFIED) {
            // Контент не менялся — отдаём кэш без повторной передачи тела.
            queue.cached(path).orEmpty()
        } else {
            val text = readOrThrow(response)
            if (method == "GET") {
                queue.remember(path, text)
                queue.rememberEtag(cacheKey(path), response.header("ETag"))
                // Любой успешный GET — признак, что есть сеть: дренируем накопленные мутации.
                drainPendingIfNeeded()
                // Фоново освежаем список адресов сервера (не чаще раза в 30 мин).
                refreshServerEndpointsIfStale()
            }
            text
        }
    }

    // Ключ кэша ETag привязан к access-токену.
    private fun cacheKey(path: String): String = "${session.accessToken?.hashCode() ?: 0}|$path"

    // Дренаж уже запускался; флаг сбрасывается, пока в очереди что-то остаётся.
    @Volatile
    private var drainedPending = false

    // Синхронная отправка очереди мутаций после успешного GET.
    private fun drainPendingIfNeeded() {
        if (drainedPending) return
        if (NetworkQuality.isOffline(session.appContext) || !queue.hasPending()) return
        drainedPending = true
        if (!draining.compareAndSet(false, true)) return
        try {
            for (mutation in queue.pending()) {
                try {
                    val body = mutation.body?.toRequestBody(jsonType)
                    readOrThrow(execute(mutation.method, mutation.path, body, authenticated = true))
                    NetworkQuality.reportSuccess()
                    queue.remove(mutation)
                } catch (e: ApiException) {
                    // Сервер ответил, но отказал — повторять бессмысленно.
                    queue.remove(mutation)
                } catch (e: IOException) {
                    // Связь опять пропала: всё, что ещё не дошло, остаётся на следующий раз.
                    NetworkQuality.reportFailure()
                }
            }
        } finally {
            draining.set(false)
        }
        // Очередь ещё не пуста (часть мутаций не дошла) — разрешаем следующую попытку.
        if (queue.hasPending()) drainedPending = false
    }

    private val draining = AtomicBoolean(false)

    private fun queueMutation(method: String, path: String, body: JSONObject?) {
        if (path in NON_RETRIABLE_PATHS) return
        queue.enqueue(method, path, body?.toString())
    }

    fun syncPending() {
        if (NetworkQuality.isOffline(session.appContext)) return
        drainedPending = false
        drainPendingIfNeeded()
    }

    // Активная проба связи с сервером; при успехе сбрасывает привязку к сети и отправляет очередь.
    fun probeConnectivity(): Boolean {
        if (NetworkQuality.isOffline(session.appContext)) return false

        val probeHttp = mobileHttp.newBuilder().apply { interceptors().clear() }.build()
        // Сначала проба с двумя попытками, затем с одной, затем поиск рабочего адреса.
        if (endpoints.probe(probeHttp, 2)) {
            NetworkQuality.reportProbeResult(true)
            networkRoute.clear()
            boundClient.set(null)
            NetworkQuality.reportSuccess()
            syncPending()
            return true
        }
        NetworkQuality.reportFailure()
        if (endpoints.probe(probeHttp, 1)) {
            networkRoute.clear()
            boundClient.set(null)
            NetworkQuality.reportProbeResult(true)
            NetworkQuality.reportSuccess()
            syncPending()
            return true
        }
        // Если ни один адрес не ответил — ищем сервер в локальной сети.
        val found = networkRoute.findWorkingEndpoint(endpoints.bases())?.also { endpoints.markSuccess(it) }
            ?: LanDiscovery(session.appContext).discover()?.takeIf { endpoints.setLan(it) }
        if (found != null) {
            NetworkQuality.reportProbeResult(true)
            NetworkQuality.reportSuccess()
            syncPending()
            return true
        }
        NetworkQuality.reportFailure()
        NetworkQuality.reportProbeResult(false)
        return false
    }

    fun connectionRouteLabel(): String = networkRoute.boundLabel().orEmpty()

    fun serverAddresses(): ServerEndpoints = endpoints

    fun setServerAddress(raw: String?): Boolean {
        val accepted = endpoints.setManual(raw)
        if (accepted) networkRoute.clear()
        return accepted
    }

    // Раз в 30 минут фоново запрашиваем у сервера актуальный список его адресов.
    private fun refreshServerEndpointsIfStale() {
        val now = System.currentTimeMillis()
        if (now - endpointsRefreshedAt < ENDPOINTS_REFRESH_INTERVAL_MS) return
        endpointsRefreshedAt = now
        runCatching {
            maintenancePool.execute {
                runCatching {
                    val body = raw("GET", "/server/endpoints", authenticated = false)
                    endpoints.rememberServerList(body)
                }
            }
        }
    }

    @Volatile
    private var endpointsRefreshedAt = 0L

    private fun execute(
        method: String,
        path: String,
        payload: RequestBody?,
        authenticated: Boolean,
        etag: String? = null,
    ): Response {
        val idempotent = method != "POST" && method != "PATCH" && method != "PUT"
        var failoverTarget: String? = null
        var attempt = 0
        var last: IOException? = null

        // Перебираем несколько первых адресов; со второй попытки — короткий таймаут.
        for (base in endpoints.bases().take(MAX_ENDPOINT_ATTEMPTS)) {
            val request = buildRequest(base, method, path, payload, authenticated, etag)
            try {
                val call = httpClient().newCall(request)
                if (attempt > 0) {
                    call.timeout().timeout(NetworkQuality.failoverTimeoutMs(session.appContext), TimeUnit.MILLISECONDS)
                }
                val resp = call.execute()
                endpoints.markSuccess(base)
                return resp
            } catch (e: IOException) {
                last = e
                endpoints.markFailure(base)
                NetworkQuality.reportFailure()
                if (!idempotent && !mayRepeat(request, e)) break
                attempt++
            }
        }

        // Изменяющий запрос уходит на найденный адрес только при явной ошибке соединения.
        if (idempotent || isConnectionFailure(last)) {
            failoverTarget = networkRoute.findWorkingEndpoint(endpoints.bases())
        }

        if (failoverTarget != null) {
            val request = buildRequest(failoverTarget, method, path, payload, authenticated, etag)
            try {
                val response = httpClient().newCall(request)
                    .also { it.timeout().timeout(NetworkQuality.failoverTimeoutMs(session.appContext), TimeUnit.MILLISECONDS) }
                    .execute()
                endpoints.markSuccess(failoverTarget)
                return response
            } catch (e: IOException) {
                last = e
                networkRoute.clear()
            }
        }

        throw last ?: IOException("Запрос не выполнен")
    }

    @Throws(ApiException::class)
    private fun buildRequest(base: String, method: String, path: String, payload: RequestBody?, authenticated: Boolean, etag: String?): Request {
        val builder = Request.Builder().url(base.trimEnd('/') + path)
        if (authenticated) {
            val token = session.accessToken ?: throw ApiException("Нужна авторизация")
            builder.header("Authorization", "Bearer $token")
        }
        if (!etag.isNullOrBlank()) builder.header("If-None-Match", etag)
        val requestBody = when (method) {
            "GET", "DELETE" -> null
            else -> payload ?: "".toRequestBody(jsonType)
        }
        return builder.method(method, requestBody).build()
    }

    private fun isConnectionFailure(error: IOException?): Boolean =
        error is ConnectException || error is UnknownHostException || error is NoRouteToHostException

    // Читает тело ответа; при неуспешном коде бросает ApiException с сообщением сервера.
    private fun readOrThrow(response: Response): String = response.use {
        val text = it.body?.string().orEmpty()
        if (!it.isSuccessful) {
            val message = runCatching { JSONObject(text).optString("message") }.getOrNull()
                ?.takeIf { msg -> msg.isNotBlank() }
                ?: "Ошибка ${it.code}"
            throw ApiException(message)
        }
        text
    }

    private companion object {
        const val MAX_ENDPOINT_ATTEMPTS = 4
        const val QUICK_PROBE_ATTEMPTS = 3
        const val GEOCODE_CALL_TIMEOUT_MS = 8_000L
        const val GEOCODE_SERVER_TIMEOUT_MS = 6_000L
        const val SUGGESTIONS_LIMIT = 2
        const val ADDRESS_CACHE_LIMIT = 64
        const val NOT_MODIFIED = 304
        const val FAILOVER_CALL_TIMEOUT_MS = 12_000L
        const val ENDPOINTS_REFRESH_INTERVAL_MS = 1_800_000L
        const val SEARCH_POOL_THREADS = 4
        val NON_RETRIABLE_PATHS = setOf("/rides/heartbeat")
    }

    private val geocodePool: ExecutorService = Executors.newFixedThreadPool(SEARCH_POOL_THREADS)

    private val addressCache = ConcurrentHashMap<String, List<AddressSuggestion>>()

    private val activeSearchCall = AtomicReference<Call?>(null)
    private val activeGeocodeCalls = ConcurrentHashMap.newKeySet<Call>()

    private class GeocodeAnswer<out T>(val value: T)

    private val reverseCache = ConcurrentHashMap<String, ReverseAddress>()

    private data class ReverseAddress(
        val label: String,
        val road: String?,
        val locality: String?,
    )

    private val maintenancePool: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "taxi-klass-api-maintenance").apply { isDaemon = true }
    }

    private fun serverText(method: String, path: String, body: JSONObject? = null): String? =
        runCatching { raw(method, path, body).trim() }
            .getOrNull()
            ?.takeIf { it.isNotBlank() && it != "null" }

    private fun serverObject(method: String, path: String, body: JSONObject? = null): JSONObject? =
        serverText(method, path, body)?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }

    private fun refreshTokens(): Boolean {
        val refreshToken = session.refreshToken ?: return false
        if (refreshToken.isBlank()) return false
        val body = JSONObject().put("refreshToken", refreshToken).toString().toRequestBody(jsonType)
        val base = endpoints.currentBase()
        val request = Request.Builder()
            .url(base.trimEnd('/') + "/auth/refresh")
            .post(body)
            .build()
        return runCatching {
            httpClient().newCall(request).execute().use { response ->
                // Запрос refresh идёт мимо execute, поэтому отчитываемся об успехе связи здесь.
                NetworkQuality.reportSuccess()
                endpoints.markSuccess(base)
                if (!response.isSuccessful) return false
                val root = JSONObject(response.body?.string().orEmpty())
                val newAccess = root.optString("accessToken")
                val newRefresh = root.optString("refreshToken")
                if (newAccess.isBlank() || newRefresh.isBlank()) return false
                session.saveTokens(newAccess, newRefresh)
                true
            }
        }.onFailure { NetworkQuality.reportFailure() }.getOrDefault(false)
    }

    private fun JSONObject.optStringOrNull(key: String): String? =
        optString(key, "").takeIf { it.isNotBlank() && it != "null" }

    @Throws(JSONException::class)
    private fun parseSuggestions(raw: String, origLat: Double?, origLng: Double?): List<AddressSuggestion> {
        val suggestions = mutableListOf<AddressSuggestion>()
        val array = JSONArray(raw)
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val label = item.optStringOrNull("label") ?: continue
            val lat = item.optDouble("lat", Double.NaN)
            val lng = item.optDouble("lng", Double.NaN)
            if (lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN()) continue
            val serverDistance = item.optInt("distanceM", -1)
            val distance =
                when {
                    serverDistance >= 0 -> serverDistance
                    origLat != null && origLng != null -> distanceMeters(origLat, origLng, lat, lng)
                    else -> null
                }
            suggestions.add(
                AddressSuggestion(
                    label,
                    lat,
                    lng,
                    item.optStringOrNull("city"),
                    distance,
                    item.optStringOrNull("name"),
                    item.optStringOrNull("kind"),
                ),
            )
        }
        return suggestions
    }

    // Расстояние по большому кругу (гаверсинус) — когда сервер не прислал distanceM.
    private fun distanceMeters(
        originLat: Double,
        originLng: Double,
        destinationLat: Double,
        destinationLng: Double,
    ): Int {
        val earthRadius = 6_371_000.0
        val dLat = Math.toRadians(destinationLat - originLat)
        val dLng = Math.toRadians(destinationLng - originLng)
        val a = kotlin.math.sin(dLat / 2).let { it * it } +
            kotlin.math.cos(Math.toRadians(originLat)) *
            kotlin.math.cos(Math.toRadians(destinationLat)) *
            kotlin.math.sin(dLng / 2).let { it * it }
        val c = 2.0 * Math.asin(minOf(1.0, kotlin.math.sqrt(a)))
        return Math.round(earthRadius * c).toInt()
    }
}
