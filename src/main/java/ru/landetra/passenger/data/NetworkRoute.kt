package ru.landetra.passenger.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class NetworkRoute(context: Context) {
    private val appContext = context.applicationContext
    @Volatile private var bound: Network? = null
    @Volatile private var boundAtMs: Long = 0L

    /** Network that last passed the health probe, or null if none or it is no longer available. */
    fun boundNetwork(): Network? {
        val network = bound ?: return null
        val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val capabilities = connectivity?.getNetworkCapabilities(network)
        if (capabilities == null) {
            clear()
            return null
        }
        return network
    }

    /** Human-readable label of the bound transport, or null when nothing is bound. */
    fun boundLabel(): String? {
        val network = bound ?: return null
        return describe(network)
    }

    fun clear() {
        bound = null
        boundAtMs = 0L
    }

    fun clearIfBoundLongerThan(maxAgeMs: Long) {
        val boundSince = boundAtMs
        if (boundSince == 0L) return
        if (System.currentTimeMillis() - boundSince > maxAgeMs) clear()
    }

    /**
     * Probe every network with internet capability (cellular first, then Wi-Fi, then others)
     * against up to four distinct [bases] and remember the first one whose /health answers.
     * Returns the working base URL, or null if none of the networks reaches the server.
     */
    fun findWorkingEndpoint(bases: List<String>, timeoutMs: Int = NetworkQuality.probeTimeoutMs(appContext).toInt()): String? {
        val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val networks = runCatching { connectivity.allNetworks.toList() }.getOrDefault(emptyList())
        if (networks.isEmpty()) {
            clear()
            return null
        }
        val ranked = networks.sortedBy { rank(connectivity, it) }
        for (network in ranked) {
            if (!hasInternet(connectivity = connectivity, network = network)) continue
            for (base in bases.distinct().take(4)) {
                if (reachable(network, base, timeoutMs)) {
                    bound = network
                    boundAtMs = System.currentTimeMillis()
                    return base
                }
            }
        }
        clear()
        return null
    }

    private fun rank(connectivity: ConnectivityManager, network: Network): Int {
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return 3
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 0
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
            else -> 2
        }
    }

    private fun hasInternet(connectivity: ConnectivityManager, network: Network): Boolean {
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun reachable(network: Network, base: String, timeoutMs: Int): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = network.openConnection(URL("$base/health")) as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            val code = connection.responseCode
            if (code !in 200..299) return false
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            JSONObject(body).optString("status") == "ok"
        } catch (_: Throwable) {
            false
        } finally {
            connection?.disconnect()
        }
    }

    private fun describe(network: Network): String {
        val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val capabilities = connectivity?.getNetworkCapabilities(network) ?: return ""
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                val gen = NetworkQuality.cellularGeneration(appContext)
                if (gen > 0) "мобильная $gen" else "мобильная сеть"
            }
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            else -> ""
        }
    }

    companion object {
        private const val DEFAULT_PROBE_TIMEOUT_MS = 4_000
    }
}
