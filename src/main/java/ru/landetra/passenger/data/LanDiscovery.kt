/*
 * Scans the device's private IPv4 /24 subnet for a backend whose /api/v1/health answers with HTTP
 * 2xx, trying hosts 1 to 254 on each port in PORTS. discover takes the subnet prefix from
 * localSubnetPrefix and, when available, a Wi-Fi or Ethernet Network from localNetwork so probes
 * bind to it. It then queues one reachable probe per host and port pair on a fixed pool. The first
 * success is stored in a shared AtomicReference and releases the latch; otherwise the calling
 * thread blocks for up to SCAN_TIMEOUT_MS.
 */
package ru.landetra.passenger.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Ищет backend в локальной сети перебором адресов /24-подсети устройства.
 */
class LanDiscovery(context: Context) {
    private val appContext = context.applicationContext

    fun discover(): String? {
        // Returns null without scanning when no up, non-loopback interface has a private IPv4
        // address.
        val subnet = localSubnetPrefix() ?: return null
        // May be null; reachable then falls back to url.openConnection on the default route.
        val network = localNetwork()
        val found = AtomicReference<String?>(null)
        val latch = CountDownLatch(1)
        val pool = Executors.newFixedThreadPool(THREADS)
        try {
            for (host in 1..254) {
                for (port in PORTS) {
                    pool.execute {
                        // Probes that start after a hit return at once, so the rest of the queue
                        // drains quickly.
                        if (found.get() != null) return@execute
                        val base = "http://$subnet.$host:$port/api/v1"
                        // compareAndSet keeps only the first reachable base. With several servers,
                        // the result depends on which probe finishes first, not on host order.
                        if (reachable(base, network) && found.compareAndSet(null, base)) {
                            latch.countDown()
                        }
                    }
                }
            }
            // Returns early on the first hit; otherwise waits the full timeout, since await's
            // result is ignored and found stays null.
            latch.await(SCAN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } finally {
            // Interrupts running probes and drops queued ones whether or not anything was found.
            pool.shutdownNow()
        }
        return found.get()
    }

    private fun localSubnetPrefix(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces()
            ?.asSequence()
            ?.filter { it.isUp && !it.isLoopback }
            ?.flatMap { it.inetAddresses.asSequence() }
            ?.mapNotNull { it as? Inet4Address }
            ?.firstNotNullOfOrNull { address ->
                if (address.isLoopbackAddress || address.isLinkLocalAddress) return@firstNotNullOfOrNull null
                val ip = address.hostAddress ?: return@firstNotNullOfOrNull null
                ip.takeIf(::isPrivate)?.substringBeforeLast('.')
            }
    }.getOrNull()

    private fun localNetwork(): Network? = runCatching {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return@runCatching null
        manager.allNetworks.firstOrNull { network ->
            manager.getNetworkCapabilities(network)?.let { capabilities ->
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } == true
        }
    }.getOrNull()

    private fun reachable(base: String, network: Network?): Boolean = runCatching {
        val url = URL("$base/health")
        val connection = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        connection.connectTimeout = PROBE_TIMEOUT_MS
        connection.readTimeout = PROBE_TIMEOUT_MS
        // Redirects are not followed, so a 3xx response counts as unreachable.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        try {
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)

    private fun isPrivate(address: String): Boolean = when {
        address.startsWith("10.") -> true
        address.startsWith("192.168.") -> true
        address.startsWith("172.") -> address.split('.').getOrNull(1)?.toIntOrNull() in 16..31
        else -> false
    }

    private companion object {
        // Каждый адрес подсети проверяется на двух портах.
        const val THREADS = 24
        const val PROBE_TIMEOUT_MS = 350
        const val SCAN_TIMEOUT_MS = 9_000L
        val PORTS = listOf(3000, 80)
    }
}
