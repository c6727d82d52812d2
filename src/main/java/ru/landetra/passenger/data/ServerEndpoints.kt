/*
 * Keeps the passenger app's candidate API base URLs in shared preferences and decides which one to
 * call first. Addresses come from a manual setting, a LAN setting, a server-supplied list, the
 * build default and port variants of that default. bases() merges them in priority order, drops
 * local-only hosts when the device is off Wi-Fi or Ethernet, and moves recently failing hosts to
 * the back. probe() and the mark methods record outcomes, so the next bases() call reorders. All
 * state is stored in preferences rather than in fields, so instances built from the same app share
 * it.
 */
package ru.landetra.passenger.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import ru.landetra.passenger.BuildConfig

class ServerEndpoints(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Falls back to the raw default with trailing slashes trimmed when it cannot be parsed as a
     * URL.
     */
    private val builtIn = normalize(DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL.trimEnd('/')
    /**
     * A blank stored value reads as absent. Assigning null or blank removes the key instead of
     * storing it.
     */
    private var active: String?
        get() = prefs.getString(KEY_ACTIVE, null)?.takeIf { it.isNotBlank() }
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove(KEY_ACTIVE) else putString(KEY_ACTIVE, value)
            }.apply()
        }

    /**
     * Blank input clears both the manual address and the active one, and returns true. Unparseable
     * input returns false and changes nothing. Otherwise the address becomes active and its
     * failure record is wiped.
     */
    fun setManual(raw: String?): Boolean {
        if (raw.isNullOrBlank()) {
            prefs.edit().remove(KEY_MANUAL).apply()
            active = null
            return true
        }
        val normalized = normalize(raw) ?: return false
        prefs.edit().putString(KEY_MANUAL, normalized).apply()
        active = normalized
        clearFailures(normalized)
        return true
    }

    fun setLan(base: String): Boolean {
        val normalized = normalize(base) ?: return false
        prefs.edit().putString(KEY_LAN, normalized).apply()
        active = normalized
        clearFailures(normalized)
        return true
    }

    /**
     * Leaves active untouched, so a LAN address that is currently active stays first until
     * something replaces it.
     */
    fun clearLan() {
        prefs.edit().remove(KEY_LAN).apply()
    }

    val lan: String? get() = prefs.getString(KEY_LAN, null)?.takeIf { it.isNotBlank() }
    val manual: String? get() = prefs.getString(KEY_MANUAL, null)?.takeIf { it.isNotBlank() }
    fun serverList(): List<String> = prefs.getString(KEY_SERVER_LIST, null).orEmpty()
        .split('\n').map { it.trim() }.filter { it.isNotBlank() }

    /**
     * Expects a JSON object with an "endpoints" array. Malformed JSON, a missing array or no
     * usable entries keep the previously stored list. Entries are deduplicated after normalizing,
     * and only the first six are stored.
     */
    fun rememberServerList(raw: String?) {
        val root = raw?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        val array = root.optJSONArray("endpoints") ?: return
        val endpoints = mutableListOf<String>()
        for (index in 0 until array.length()) {
            val value = array.optString(index).trim().takeIf { it.isNotBlank() } ?: continue
            val normalized = normalize(value) ?: continue
            if (normalized !in endpoints) endpoints.add(normalized)
        }
        if (endpoints.isEmpty()) return
        prefs.edit().putString(KEY_SERVER_LIST, endpoints.take(MAX_SERVER_LIST).joinToString("\n")).apply()
    }

    /**
     * The linked set keeps first-insertion order, so an address found in several sources keeps its
     * earliest, highest-priority rank.
     */
    fun bases(): List<String> {
        val result = linkedSetOf<String>()
        active?.let { result += it }
        manual?.let { result += it }
        result += builtIn
        lan?.let { result += it }
        result += serverList()
        result += derived(builtIn)

        // Local-only hosts are removed unless doing so would leave no candidates.
        if (!onLocalNetwork()) {
            val publicOnly = result.filterNot(::isLocalOnly)
            if (publicOnly.isNotEmpty()) {
                result.clear()
                result += publicOnly
            }
        }

        // Partition that keeps relative order: quarantined bases go after all healthy ones, then
        // the list is capped at eight.
        val now = System.currentTimeMillis()
        val healthy = mutableListOf<String>()
        val quarantined = mutableListOf<String>()
        for (base in result) {
            if (isQuarantined(base, now)) {
                quarantined += base
            } else {
                healthy += base
            }
        }
        return (healthy + quarantined).take(MAX_CANDIDATES)
    }

    fun currentBase(): String = bases().firstOrNull() ?: builtIn

    fun markSuccess(base: String) {
        val normalized = normalize(base) ?: base
        active = normalized
        clearFailures(normalized)
        prefs.edit().putLong(KEY_LAST_SUCCESS_AT, System.currentTimeMillis()).apply()
    }

    /**
     * Failure counts are never reset by time, only by a success or a new setting. When the failing
     * base was active, the next candidate other than it becomes active, or active is cleared if
     * there is none.
     */
    fun markFailure(base: String) {
        val normalized = normalize(base) ?: base
        val nextFailures = failures(normalized) + 1
        prefs.edit()
            .putInt(failureKey(normalized), nextFailures)
            .putLong(failureTimeKey(normalized), System.currentTimeMillis())
            .apply()
        if (active == normalized) {
            active = bases().firstOrNull { it != normalized }
        }
    }

    /**
     * Example: after two failures, the last at time t, the base stays quarantined until t + 180000
     * ms. A third failure after that window restarts the window immediately.
     */
    private fun isQuarantined(base: String, now: Long): Boolean {
        val failureCount = failures(base)
        if (failureCount < QUARANTINE_AFTER_FAILURES) return false
        val failedAt = prefs.getLong(failureTimeKey(base), 0L)
        if (failedAt == 0L) return false
        return now - failedAt <= QUARANTINE_WINDOW_MS
    }

    private fun failures(base: String): Int = prefs.getInt(failureKey(base), 0)

    private fun clearFailures(base: String) {
        prefs.edit().remove(failureKey(base)).remove(failureTimeKey(base)).apply()
    }

    private fun failureKey(base: String) = "fail_$base"
    private fun failureTimeKey(base: String) = "fail_at_$base"

    /**
     * The candidate list is computed once, before the loop, so failures marked during the loop do
     * not reorder it. The loop stops at the first base that returns a 2xx response with a JSON
     * "status" of "ok". Any exception, including a body that is not JSON, counts as a failure.
     */
    fun probe(client: OkHttpClient, attempts: Int = PROBE_ATTEMPTS): Boolean {
        val probeClient = client.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        bases().take(attempts).forEach { base ->
            val request = Request.Builder().url("$base$HEALTH_PATH").header("Accept", "application/json").build()
            val call = probeClient.newCall(request)
            // OkHttp's call timeout bounds the whole call, on top of the 15 s connect and read
            // limits.
            call.timeout().timeout(NetworkQuality.probeTimeoutMs(appContext), TimeUnit.MILLISECONDS)
            val ok = runCatching {
                call.execute().use { response ->
                    response.isSuccessful && JSONObject(response.body?.string().orEmpty()).optString("status") == "ok"
                }
            }.getOrDefault(false)
            if (ok) {
                markSuccess(base)
                return true
            }
            markFailure(base)
        }
        return false
    }

    private fun isLocalOnly(base: String): Boolean {
        val host = base.toHttpUrlOrNull()?.host?.lowercase() ?: return false
        if (host == "localhost" || host.endsWith(".local") || host.endsWith(".lan") || host.endsWith(".home")) return true
        val parts = host.split('.')
        if (parts.size != 4) return false
        val octets = parts.map { it.toIntOrNull() ?: return false }
        val first = octets[0]
        val second = octets[1]
        return first == 10 ||
            first == 127 ||
            (first == 192 && second == 168) ||
            (first == 172 && second in 16..31) ||
            (first == 169 && second == 254)
    }

    /**
     * Without a ConnectivityManager this returns true, which skips the local-host filter. With no
     * active network it returns false.
     */
    private fun onLocalNetwork(): Boolean {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun derived(base: String): List<String> {
        val url = base.toHttpUrlOrNull() ?: return emptyList()
        val host = url.host
        val path = url.encodedPath.trimEnd('/').ifBlank { DEFAULT_PATH }
        return FALLBACK_PORTS.mapNotNull { (scheme, port) ->
            val candidate = normalize("$scheme://$host:$port$path") ?: return@mapNotNull null
            candidate.takeIf { it != normalize(base) }
        }.distinct()
    }

    private fun normalize(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        val withScheme = if ("://" in trimmed) trimmed else "http://$trimmed"
        val url = withScheme.toHttpUrlOrNull() ?: return null
        val path = url.encodedPath.trimEnd('/').ifBlank { DEFAULT_PATH }
        return url.newBuilder().encodedPath(path).query(null).fragment(null).build().toString()
            .trimEnd('/')
    }

    fun describe(): String = bases().takeIf { it.isNotEmpty() }?.joinToString("\n") ?: "Адреса сервера не заданы"

    companion object {
        private const val DEFAULT_BASE_URL = BuildConfig.API_URL
        private const val PREFS = "taxi_klass_passenger_endpoints"
        private const val KEY_ACTIVE = "active"
        private const val KEY_MANUAL = "manual"
        private const val KEY_LAN = "lan"
        private const val KEY_SERVER_LIST = "server_list"
        private const val KEY_LAST_SUCCESS_AT = "last_success_at"
        private const val MAX_SERVER_LIST = 6
        private const val QUARANTINE_AFTER_FAILURES = 2
        private const val QUARANTINE_WINDOW_MS = 180_000L
        private const val PROBE_ATTEMPTS = 4
        private const val MAX_CANDIDATES = 8
        private const val PROBE_TIMEOUT_MS = 4000L
        private const val DEFAULT_PATH = "/api/v1"
        private const val HEALTH_PATH = "/health"
        /**
         * The order of this list sets the order of the derived variants in bases().
         */
        private val FALLBACK_PORTS = listOf("http" to 8080, "https" to 443, "http" to 80, "https" to 8443)
    }
}
