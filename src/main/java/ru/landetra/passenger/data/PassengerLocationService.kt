/*
 * Runs as a foreground service that keeps sending the passenger's position to the server while it
 * is alive. Location updates pass through LocationFilter in accept, which stores the last accepted
 * fix with its time of receipt. A loop then picks up a fix accepted within the last thirty
 * seconds, writes it to a buffer file and posts it to up to two server bases. The same loop
 * alternates connectivity probes with pending syncs. Separate loops run background update checks
 * and keep a push connection alive that turns chat, ride status and promo events into
 * notifications.
 */
package ru.landetra.passenger.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.landetra.passenger.R
import ru.landetra.passenger.ui.AutoOfflineRegion
import ru.landetra.passenger.ui.PromoNotifier
import ru.landetra.passenger.ui.RideNotifier
import ru.landetra.passenger.ui.SoundNotifier

class PassengerLocationService : Service() {
    /**
     * One client serves every location post. The sixty-second call timeout caps each whole
     * request, so two endpoint attempts can hold the loop coroutine for up to about two minutes.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private lateinit var locationManager: LocationManager
    private lateinit var push: PushClient
    private val backgroundApi by lazy { ApiClient(SessionStore(applicationContext)) }
    private val endpoints by lazy { ServerEndpoints(applicationContext) }
    /**
     * Every loop and callback job runs in this scope, and onDestroy cancels it. With a plain Job,
     * a child that throws cancels its siblings, so each body is wrapped in runCatching.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private var connectivity: ConnectivityManager? = null
    @Volatile private var latest: Location? = null
    @Volatile private var latestAtMs = 0L
    /**
     * Limits probes to one per PROBE_INTERVAL_MS; the ticks in between call syncPending instead.
     */
    @Volatile private var lastProbeAtMs = 0L

    /**
     * Probes as soon as a network with internet capability appears, instead of waiting for the
     * next loop tick.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            scope.launch { runCatching { backgroundApi.probeConnectivity() } }
        }
    }

    /**
     * On Android O and later the channel must exist before startForeground posts its notification,
     * so createChannel comes first and all location and network work follows.
     */
    override fun onCreate() {
        super.onCreate()
        push = PushClient(applicationContext, SessionStore(applicationContext))
        createChannel()
        startForeground(NOTIFICATION_ID, notification())
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        registerNetworkCallback()
        requestLocation()
        scope.launch {
            while (isActive) {
                // A fix counts only if it was accepted within FRESH_TIMEOUT_MS. For example, a fix
                // received at t=0 is still sent at t=20 s but skipped at t=40 s, so silent
                // providers stop the posting instead of repeating an old point.
                val fresh = latest?.takeIf { System.currentTimeMillis() - latestAtMs <= FRESH_TIMEOUT_MS }
                if (fresh != null) {
                    // The buffer is written before sending, so a failed post leaves the fix on
                    // disk; only a successful send deletes the file.
                    saveBuffered(fresh)
                    if (NetworkQuality.hasNetwork(applicationContext)) sendLocation(fresh)
                }
                // A separate child job, so a slow probe or sync does not hold up the next tick. At
                // the base interval, ten-second ticks against a sixty-second probe interval give
                // about one probe per six ticks.
                scope.launch {
                    val now = System.currentTimeMillis()
                    if (now - lastProbeAtMs >= PROBE_INTERVAL_MS) {
                        lastProbeAtMs = now
                        runCatching { backgroundApi.probeConnectivity() }
                    } else {
                        runCatching { backgroundApi.syncPending() }
                    }
                }
                // The wait is stretched by the NetworkQuality multiplier; for example, a
                // multiplier of 3 gives thirty seconds between ticks.
                delay(LOCATION_INTERVAL_MS * NetworkQuality.intervalMultiplier(applicationContext))
            }
        }

        // Тайлы региона вокруг пассажира докачиваются в фоне; при переезде — тайлы нового региона.
        scope.launch {
            while (isActive) {
                latest?.let { runCatching { AutoOfflineRegion.ensure(applicationContext, it.latitude, it.longitude) } }
                delay(LOCATION_INTERVAL_MS)
            }
        }

        // Проверка обновлений в фоне работает даже когда пользователь не в приложении.
        scope.launch {
            while (isActive) {
                runCatching { AppUpdater.autoUpdateInBackground(applicationContext) }
                delay(UPDATE_CHECK_INTERVAL_MS)
            }
        }

        // Push-подключение по чату и статусам поездки перезапускается после каждого завершения.
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                runCatching {
                    // Each event handler is wrapped on its own, so one malformed payload cannot
                    // end the run, and errors from run itself are caught so the loop can restart.
                    push.run { topic, payload -> runCatching { onPushEvent(topic, payload) } }
                }
                if (isActive) delay(PUSH_RESTART_MS)
            }
        }
    }

    private fun onPushEvent(topic: String, payload: JSONObject) {
        when (topic) {
            TOPIC_RIDE_CHAT -> {
                // Messages authored by the passenger are skipped, so only the other side's
                // messages notify.
                if (payload.optString("author") == "passenger") return
                // A blank body falls back to a fixed text, using the voice-message variant when
                // hasAudio is true.
                val text = payload.optString("body").takeIf { it.isNotBlank() }
                    ?: if (payload.optBoolean("hasAudio")) "Голосовое сообщение от водителя" else "Новое сообщение от водителя"
                // The sound is only a fallback for when showMessage returns false.
                if (!RideNotifier.showMessage(this, text)) {
                    SoundNotifier.notifyEvent(this, 300)
                }
            }
            TOPIC_RIDE_UPDATE -> {
                // A missing or blank status drops the event. Unknown statuses map to null below
                // and show nothing.
                val status = payload.optString("status").takeIf { it.isNotBlank() } ?: return
                val driver = payload.optString("driverName").takeIf { it.isNotBlank() }
                // For example, driver_assigned with a driverName includes the name in the text.
                // completed and cancelled clear the ride notification instead of showing their
                // text.
                when (status) {
                    "driver_assigned" -> driver?.let { "Машина назначена: $it" } ?: "Машина назначена и едет к вам"
                    "driver_arrived" -> "Машина подъехала — выходите"
                    "in_progress" -> "Поездка началась"
                    "completed" -> "Поездка завершена"
                    "cancelled" -> "Поездка отменена"
                    else -> null
                }?.let { text ->
                    if (status == "completed" || status == "cancelled") RideNotifier.clear(this) else RideNotifier.show(this, status, text)
                }
            }
            TOPIC_SYSTEM -> {
                // Only promo campaign actions on the system topic are shown. A blank title or
                // summary is passed as null.
                if (payload.optString("action") != ACTION_PROMO_CAMPAIGN) return
                val title = payload.optString("title").takeIf { it.isNotBlank() }
                val summary = payload.optString("summary").takeIf { it.isNotBlank() }
                PromoNotifier.show(this, title, summary)
            }
        }
    }

    private fun requestLocation() {
        // Without fine or coarse permission nothing is registered. onProviderEnabled calls this
        // again, which re-registers the providers.
        if (!hasLocationPermission()) return
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            runCatching {
                // Both providers feed one listener, with a five-second and ten-metre minimum
                // between updates. Each provider is tried on its own, so one that throws does not
                // block the other.
                locationManager.requestLocationUpdates(provider, 5_000, 10f, listener)
            }
        }
    }

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = accept(location)
        @Deprecated("Требуется старыми версиями Android")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = requestLocation()
        override fun onProviderDisabled(provider: String) = Unit
    }

    /**
     * The checks run in order: coordinates, accuracy, then plausibility against the previous
     * accepted fix. Only a candidate that passes all three replaces latest.
     */
    private fun accept(candidate: Location) {
        if (!LocationFilter.hasValidCoordinates(candidate)) return
        if (!LocationFilter.hasAcceptableAccuracy(candidate)) return
        if (!LocationFilter.isPlausibleMove(latest, candidate)) return
        latest = candidate
        latestAtMs = System.currentTimeMillis()
    }

    private fun sendLocation(location: Location) {
        // Without a stored access token nothing is sent and the buffer file stays.
        val token = getSharedPreferences("taxi_klass_passenger", MODE_PRIVATE).getString("access", null) ?: return
        val body = JSONObject()
            .put("lat", location.latitude)
            .put("lng", location.longitude)
            .put("online", true)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        // Only the first two bases from endpoints are tried, in the order returned. The first
        // success is recorded, clears the buffer and returns. Each exception or non-2xx reply
        // marks that base as failed.
        endpoints.bases().take(POSITION_ENDPOINT_ATTEMPTS).forEach { base ->
            val ok = runCatching {
                http.newCall(
                    Request.Builder()
                        .url("${base.trimEnd('/')}/rides/passenger-location")
                        .header("Authorization", "Bearer $token")
                        .post(body)
                        .build()
                ).execute().use { it.isSuccessful }
            }.getOrDefault(false)
            if (ok) {
                endpoints.markSuccess(base)
                runCatching { java.io.File(filesDir, BUFFER_FILE).delete() }
                return
            }
            endpoints.markFailure(base)
        }
    }

    private fun saveBuffered(location: Location) {
        runCatching {
            // The file is overwritten each time, so it holds only the newest fix; write errors are
            // ignored.
            java.io.File(filesDir, BUFFER_FILE).writeText(
                JSONObject()
                    .put("lat", location.latitude)
                    .put("lng", location.longitude)
                    .put("online", true)
                    .toString()
            )
        }
    }

    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Low importance keeps the ongoing foreground notification quiet.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Taxi-Klass GPS", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    /**
     * Ongoing, so the user cannot swipe away the notification while the service runs.
     */
    private fun notification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Taxi-Klass")
            .setContentText("Передача местоположения пассажира активна")
            .setSmallIcon(R.drawable.ic_app)
            .setOngoing(true)
            .build()

    private fun registerNetworkCallback() {
        connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // If the service is missing, no callback is registered and onDestroy skips unregistering.
        val cm = connectivity ?: return
        runCatching {
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                networkCallback
            )
        }
    }

    override fun onDestroy() {
        connectivity?.let { cm -> runCatching { cm.unregisterNetworkCallback(networkCallback) } }
        // The isInitialized checks avoid touching fields that onCreate never set. Cancelling the
        // scope afterwards ends every loop.
        if (::locationManager.isInitialized) locationManager.removeUpdates(listener)
        if (::push.isInitialized) push.stop()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "taxi_klass_passenger_location"
        const val NOTIFICATION_ID = 2002
        /**
         * Base tick of the location loop, before the network multiplier is applied.
         */
        private const val LOCATION_INTERVAL_MS = 10_000L
        private const val PROBE_INTERVAL_MS = 60_000L
        private const val FRESH_TIMEOUT_MS = 30_000L
        private const val PUSH_RESTART_MS = 2_000L
        private const val POSITION_ENDPOINT_ATTEMPTS = 2
        private const val UPDATE_CHECK_INTERVAL_MS = 5 * 60_000L
        private const val ACTION_PROMO_CAMPAIGN = "promo.campaign"
        private const val TOPIC_RIDE_CHAT = "ride_chat"
        private const val TOPIC_RIDE_UPDATE = "ride_update"
        private const val TOPIC_SYSTEM = "system"
        private const val BUFFER_FILE = "location-buffer.json"
    }
}
