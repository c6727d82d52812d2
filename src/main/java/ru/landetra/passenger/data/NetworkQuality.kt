/*
 * Classifies the current connection into a ConnectionTier and derives timeouts, polling
 * multipliers and an OkHttp interceptor from it. tier reads live capabilities from
 * ConnectivityManager and the cellular generation from TelephonyManager. effectiveTier then turns
 * any online tier into SLOW while manual economy is on, while the post-failure economy window is
 * open, or while isDegraded holds. Callers feed request outcomes in through reportFailure,
 * reportSuccess and reportProbeResult, which update process-wide volatile fields read on every
 * check.
 */
package ru.landetra.passenger.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.util.concurrent.Semaphore
import okhttp3.Interceptor

object NetworkQuality {

    /**
     * Epoch-millis deadline set by reportFailure; until it passes, effectiveTier reports SLOW.
     */
    @Volatile
    private var economyUntilMs = 0L

    /**
     * Count of consecutive failed probes; any success report resets it to zero.
     */
    @Volatile
    private var failedProbes = 0

    @Volatile
    private var lastFailureAtMs = 0L

    @Volatile
    private var lastSuccessAtMs = 0L

    /**
     * A failure older than two minutes no longer counts as degraded.
     */
    private const val DEGRADED_WINDOW_MS = 2 * 60_000L

    private const val PREFS = "network_economy"

    /**
     * Persisted user toggle, default off, read from preferences on every effectiveTier call.
     */
    fun manualEconomy(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false)

    fun setManualEconomy(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", enabled).apply()
    }

    fun reportProbeResult(success: Boolean) {
        failedProbes = if (success) 0 else failedProbes + 1
    }

    /**
     * True only on cellular after at least two failed probes while the modem is not already on a
     * 2G type; an unknown generation (0) still qualifies.
     */
    fun shouldSuggest2G(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return failedProbes >= 2 && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            cellularGeneration(context) != 2
    }

    /**
     * These timeouts follow effectiveTier, so they also widen during manual economy or after
     * failures, not only on a slow link.
     */
    fun probeTimeoutMs(context: Context): Long = if (isSlow(context)) 15_000L else 4_000L

    fun failoverTimeoutMs(context: Context): Long = if (isSlow(context)) 45_000L else 12_000L

    /**
     * The lambda re-evaluates isSlow for each use, and every interceptor built here receives the
     * same apiPermit instance.
     */
    fun economyInterceptor(context: Context): Interceptor =
        EconomyInterceptor({ isSlow(context) }, apiPermit)

    /**
     * One permit with fair ordering.
     */
    private val apiPermit = Semaphore(1, true)

    /**
     * Order matters. Without a ConnectivityManager the result is FAST, but with no active network
     * or capabilities it is OFFLINE. An unvalidated link is SLOW before transport is checked, and
     * Wi-Fi or Ethernet wins over cellular.
     */
    fun tier(context: Context): ConnectionTier {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return ConnectionTier.FAST
        val active = cm.activeNetwork ?: return ConnectionTier.OFFLINE
        val caps = cm.getNetworkCapabilities(active) ?: return ConnectionTier.OFFLINE
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return ConnectionTier.OFFLINE
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return ConnectionTier.SLOW
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        ) {
            return ConnectionTier.WIFI
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            val gen = cellularGeneration(context)
            if (gen == 2) return ConnectionTier.SLOW
            if (gen != 0) return ConnectionTier.FAST
            // Only with an unknown generation: a reported 1–250 kbps gives SLOW, while 0 is
            // treated as unreported and gives FAST.
            val bw = caps.linkDownstreamBandwidthKbps
            if (bw in 1..250) return ConnectionTier.SLOW
            return ConnectionTier.FAST
        }
        return ConnectionTier.FAST
    }

    /** 2, 3 (UMTS/HSPA/EV), 4 (LTE), 5 (NR); 0 when unknown. */
    fun cellularGeneration(context: Context): Int {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return 0
        // Uses the default data SIM when it is valid, so on a multi-SIM phone the data line is the
        // one queried.
        val subId = SubscriptionManager.getDefaultDataSubscriptionId()
        val scoped = if (SubscriptionManager.isValidSubscriptionId(subId)) {
            tm.createForSubscriptionId(subId)
        } else {
            tm
        }
        // Reading dataNetworkType can throw, for example without phone-state permission; any
        // exception maps to unknown, which gives 0.
        return when (runCatching { scoped.dataNetworkType }.getOrDefault(TelephonyManager.NETWORK_TYPE_UNKNOWN)) {
            TelephonyManager.NETWORK_TYPE_NR -> 5
            TelephonyManager.NETWORK_TYPE_LTE -> 4
            TelephonyManager.NETWORK_TYPE_GSM,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN -> 2

            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 3

            else -> 0
        }
    }

    fun isSlow(context: Context): Boolean = effectiveTier(context) == ConnectionTier.SLOW

    /**
     * isOffline and hasNetwork use the raw tier, so economy mode never makes the device look
     * offline.
     */
    fun isOffline(context: Context): Boolean = tier(context) == ConnectionTier.OFFLINE

    fun hasNetwork(context: Context): Boolean = tier(context) != ConnectionTier.OFFLINE

    /**
     * Scales polling intervals: four times longer when slow and six times when offline.
     */
    fun intervalMultiplier(context: Context): Int = when (effectiveTier(context)) {
        ConnectionTier.SLOW -> 4
        ConnectionTier.OFFLINE -> 6
        else -> 1
    }

    fun shouldThrottleMap(context: Context): Boolean = effectiveTier(context) == ConnectionTier.SLOW

    fun reportFailure() {
        lastFailureAtMs = System.currentTimeMillis()
        // Each failure moves the deadline to five minutes from now, so repeated failures keep
        // extending it.
        economyUntilMs = lastFailureAtMs + 5 * 60_000L
    }

    /**
     * The economy deadline is left untouched, so a success does not end the five-minute SLOW
     * window.
     */
    fun reportSuccess() {
        failedProbes = 0
        lastSuccessAtMs = System.currentTimeMillis()
        // Clearing the failure time makes isDegraded false at once.
        lastFailureAtMs = 0L
    }

    fun isDegraded(): Boolean {
        // Reads the volatile once, so both checks use the same value.
        val failureAt = lastFailureAtMs
        if (failureAt == 0L) return false
        if (System.currentTimeMillis() - failureAt > DEGRADED_WINDOW_MS) return false
        return failureAt > lastSuccessAtMs
    }

    fun effectiveTier(context: Context): ConnectionTier {
        val base = tier(context)
        // OFFLINE is never masked, while any online tier, WIFI included, can be forced to SLOW.
        if (base == ConnectionTier.OFFLINE) return ConnectionTier.OFFLINE
        if (manualEconomy(context) || System.currentTimeMillis() < economyUntilMs || isDegraded()) {
            return ConnectionTier.SLOW
        }
        return base
    }
}
