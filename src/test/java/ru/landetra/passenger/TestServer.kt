/*
 * Test helpers: the stand-in server stubs/server.py on a free port of this machine (or the one that
 * -Dlandetra.server names), started once per test run, and a rule that points the app at it over
 * Wi-Fi, grants the permissions a user grants and, when asked, signs a new passenger in first;
 * AppTest launches MainActivity after it and finds, types and clicks by the texts a user sees.
 */
package ru.landetra.passenger

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.NetworkQuality
import ru.landetra.passenger.data.ServerEndpoints
import ru.landetra.passenger.data.SessionStore

object TestServer {
    val url: String
        get() = System.getProperty("landetra.server") ?: start()

    @Synchronized
    private fun start(): String = System.getProperty("landetra.server") ?: run {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server.py", "$port")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .apply { environment()["STUB_QUIET"] = "1" }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val url = "http://127.0.0.1:$port/api/v1"
        repeat(100) {
            if (runCatching { call("GET", "$url/health") }.isSuccess) return url.also { System.setProperty("landetra.server", it) }
            Thread.sleep(100)
        }
        error("stubs/server.py did not start")
    }

    /** Calls the server directly, e.g. its stub-only endpoints that move a ride; returns the body. */
    fun call(method: String, url: String, body: String? = null): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        check(connection.responseCode < 400) { "$method $url: ${connection.responseCode}" }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    fun stub(path: String, body: String = "{}") = call("POST", "$url/stub/$path", body)
}

class AppRule(private val signedIn: Boolean) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val phone = "+79" + (100_000_000..999_999_999).random()

    public override fun before() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
        )
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        // Coarser than the tests' own fixes, so the location filter takes their jump from here.
        simulateGps(55.7906, 49.1150, accuracy = 20f)
        // A failure an earlier test reported would keep NetworkQuality's five-minute economy window open.
        NetworkQuality::class.java.getDeclaredField("economyUntilMs").apply { isAccessible = true }.setLong(NetworkQuality, 0L)
        NetworkQuality.reportSuccess()
        ServerEndpoints(app).setManual(TestServer.url)
        if (signedIn) ApiClient(SessionStore(app)).run { verifyOtp(phone, requestOtp(phone, "Анна").code!!, "Анна") }
    }

    /** Delivers a GPS fix to the location listeners on the main looper. */
    fun simulateGps(lat: Double, lng: Double, accuracy: Float = 10f) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

abstract class AppTest(signedIn: Boolean) {
    @get:Rule(order = 0) val app = AppRule(signedIn)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    fun await(text: String, seconds: Long = 15) = compose.waitUntil(seconds * 1000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    fun text(label: String) = field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    fun type(label: String, text: String) = field(label).performTextReplacement(text)

    fun click(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).run {
        compose.waitUntil(15_000) { fetchSemanticsNodes().isNotEmpty() }
        onFirst().performClick()
    }
}
