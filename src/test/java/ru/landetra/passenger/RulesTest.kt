/*
 * Rules the app's jobs rest on, through its real classes against the stand-in server: token refresh
 * on 401, server choice and failover, the offline queue, prices shown in whole roubles, map tile keys
 * and route parsing and loading. No test contacts the built-in address: it is quarantined before
 * any probe.
 */
package ru.landetra.passenger

import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.IOException
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.ApiException
import ru.landetra.passenger.data.OfflineQueue
import ru.landetra.passenger.data.ServerEndpoints
import ru.landetra.passenger.data.SessionStore
import ru.landetra.passenger.ui.MapRegion
import ru.landetra.passenger.ui.OFFLINE_HOME_REGIONS
import ru.landetra.passenger.ui.OfflineTileStore
import ru.landetra.passenger.ui.PriceBanner
import ru.landetra.passenger.ui.RegionTileDownloader
import ru.landetra.passenger.ui.RouteClient
import ru.landetra.passenger.ui.TaxiCardContent
import ru.landetra.passenger.ui.TileKey
import ru.landetra.passenger.ui.TileSource
import ru.landetra.passenger.ui.tileKeys

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Order matters: AppRule sets up the signed-in app first. ComponentActivity is then registered
     * with the shadow package manager, because createComposeRule launches it as its host.
     */
    @get:Rule(order = 0) val rule = AppRule(signedIn = true)
    @get:Rule(order = 1) val host = object : ExternalResource() {
        override fun before() {
            shadowOf(rule.app.packageManager).addActivityIfNotPresent(ComponentName(rule.app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 2) val compose = createComposeRule()

    /**
     * A new SessionStore on each read, so asserts see what is stored now, not a copy from the
     * start.
     */
    private val session get() = SessionStore(rule.app)
    /**
     * The built-in base; every test that probes first keeps it out with quarantineBuiltIn.
     */
    private val builtIn = "http://203.0.113.10:3000/api/v1"
    private val stub get() = TestServer.url
    /**
     * Binds a free port and closes it at once, so connections to that base are refused.
     */
    private fun deadBase() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/v1"
    /**
     * Two recorded failures; the tests rely on that being enough to keep the base out of probing.
     */
    private fun quarantineBuiltIn(ends: ServerEndpoints) = repeat(2) { ends.markFailure(builtIn) }

    @Test
    fun expiredTokenIsRefreshedAndRefusedRefreshFails() {
        val api = ApiClient(session)
        val (access, refresh) = session.accessToken to session.refreshToken
        // After the stub expires the tokens, me() must still answer for this phone, and both
        // tokens must be replaced, so a refresh happened.
        TestServer.stub("tokens/expire")
        assertEquals(rule.phone, api.me().phone)
        assertNotEquals(access, session.accessToken)
        assertNotEquals(refresh, session.refreshToken)

        TestServer.stub("tokens/expire")
        // With the refresh token replaced, the refresh after expiry is refused and me() must fail
        // with "Сессия истекла".
        session.saveTokens(session.accessToken!!, "revoked")
        assertEquals("Сессия истекла", assertThrows(ApiException::class.java) { api.me() }.message)
    }

    @Test
    fun probeFailsOverAndLocalBasesStayOnWifi() {
        val ends = ServerEndpoints(rule.app)
        quarantineBuiltIn(ends)
        ends.setManual(deadBase())
        val lan = "http://10.0.0.7:3000/api/v1"
        ends.rememberServerList("""{"endpoints":["$stub/", "$stub", " ", "10.0.0.7:3000"]}""")
        assertEquals(listOf(stub, lan), ends.serverList())
        assertEquals(stub, ends.bases()[1]) // the dead manual base, then the stub; nothing else probed
        // Two attempts suffice: the dead manual base fails, the stub answers and becomes current.
        assertTrue(ends.probe(OkHttpClient(), attempts = 2))
        assertEquals(stub, ends.currentBase())
        assertTrue(ends.bases().containsAll(listOf(stub, lan)))
        // The built-in base stays in the list, but last.
        assertEquals(builtIn, ends.bases().last())

        val manager = rule.app.getSystemService(ConnectivityManager::class.java)!!
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The active network now reports cellular transport only.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, cellular)
        val bases = ends.bases()
        // On cellular, loopback and 10.x bases are dropped, while the built-in base is still kept
        // last.
        assertTrue(bases.none { "//127." in it || "//10." in it })
        assertEquals(builtIn, bases.last())
    }

    @Test
    fun offlineQueueKeepsOrderAndMutationsDrainAfterLinkReturns() {
        val queue = OfflineQueue(rule.app)
        queue.enqueue("POST", "/a", "{}")
        Thread.sleep(2) // files are named by the millisecond of enqueue
        queue.enqueue("DELETE", "/b", null)
        val reopened = OfflineQueue(rule.app)
        // A second instance reads the same entries in enqueue order; a null body prints as "null".
        assertEquals(listOf("POST /a {}", "DELETE /b null"), reopened.pending().map { "${it.method} ${it.path} ${it.body}" })
        reopened.remove(reopened.pending().first())
        // Removing through one instance is seen by the other, so the queue is read from storage,
        // not held in memory.
        assertEquals(listOf("/b"), queue.pending().map { it.path })
        queue.remove(queue.pending().single())
        queue.remember("/rides/current", "{}")
        queue.rememberEtag("1|/rides/current", "\"e1\"")
        // Setting a null ETag after a value must leave "e1" in place.
        queue.rememberEtag("1|/rides/current", null)
        assertEquals("{}", reopened.cached("/rides/current"))
        assertEquals("\"e1\"", reopened.cachedEtag("1|/rides/current"))

        // The link drops mid-request: a socket that accepts and closes. A POST then fails on the
        // first base without failover, so only this socket is contacted.
        val sink = ServerSocket(0)
        // Accepts and closes every connection until sink is closed; runCatching ends the loop when
        // accept then throws.
        thread(isDaemon = true) { runCatching { while (true) sink.accept().close() } }
        val ends = ServerEndpoints(rule.app)
        quarantineBuiltIn(ends)
        ends.setManual("http://127.0.0.1:${sink.localPort}/api/v1")
        val api = ApiClient(session)
        // The POST must throw IOException to the caller and still be queued, as the next assert
        // checks.
        assertThrows(IOException::class.java) {
            api.createFavorite("Дом", "Баумана, 1", "Пушкина, 2", "econom", pickupPoint = 55.79 to 49.11, dropoffPoint = 55.83 to 49.06)
        }
        sink.close()
        assertEquals(listOf("POST /rides/favorites"), queue.pending().map { "${it.method} ${it.path}" })
        ends.setManual(stub)
        // With a working base, this call must drain the queue. The list must then hold "Дом"
        // exactly once.
        api.favorites()
        assertTrue(queue.pending().isEmpty())
        assertEquals(listOf("Дом"), api.favorites().map { it.title })
    }

    @Test
    fun pricesInKopecksShowInWholeRoubles() {
        TestServer.stub("discount", """{"phone":"${rule.phone}","percent":10}""")
        val api = ApiClient(session)
        val from = 55.79 to 49.11
        val to = 55.83 to 49.06
        val fixed = api.quote("Баумана, 1", "Пушкина, 2", "econom", pickupPoint = from, dropoffPoint = to, discountPercent = 10)
        val ride = api.createRide("Баумана, 1", "Пушкина, 2", "econom", "", pickupPoint = from, dropoffPoint = to, discountPercent = 10)
        // No destination gives a metered quote, whose tariff line is checked below.
        val meter = api.quote("Баумана, 1", "", "econom", pickupPoint = from)
        compose.setContent {
            Column {
                PriceBanner(ride)
                // TaxiCardContent returns a composable over the Column's scope, which is invoked
                // here with this.
                TaxiCardContent(
                    mutableStateOf(true), mutableStateOf(false), mutableStateOf(meter), mutableStateOf("Баумана, 1"),
                    mutableStateOf(""), mutableStateOf(from), mutableStateOf(null), mutableStateOf(null),
                    mutableStateOf(""), mutableStateOf(false),
                )(this)
            }
        }
        compose.onNodeWithText("${fixed.finalPrice} ₽").assertExists()
        // Kopecks become whole roubles by integer division: 4 550 kopecks shows as "−45 ₽".
        compose.onNodeWithText("Скидка 10%: −${fixed.discountKopecks / 100} ₽").assertExists()
        compose.onNodeWithText("Посадка 99 ₽ + 18 ₽/км по городу + 5 ₽/мин").assertExists()
    }

    @Test
    fun tileKeysFollowWebMercatorAndEstimateSkipsSavedTiles() {
        // At zoom 10 there are 1024 columns: (37.62 + 180) / 360 × 1024 ≈ 619.0 gives x 619. The
        // Mercator row for 55.75 is ≈ 320.1, giving y 320.
        assertEquals(listOf(TileKey(10, 619, 320)), tileKeys(MapRegion("p", "p", 55.75, 55.75, 37.62, 37.62, 10, 10)))
        // Across the antimeridian x wraps; the row at the clamped pole is out of range and skipped.
        assertEquals(listOf(TileKey(3, 7, 7), TileKey(3, 0, 7)), tileKeys(MapRegion("e", "e", -90.0, -84.0, -180.2, -179.9, 3, 3)))
        val city = OFFLINE_HOME_REGIONS.first { it.id == "salavat" }
        // The first three keys are all at minZoom, so keys come ordered from the lowest zoom up.
        assertTrue(tileKeys(city, limit = 3).all { it.zoom == city.minZoom })

        val downloader = RegionTileDownloader(rule.app)
        val all = downloader.estimate(city)
        assertEquals(tileKeys(city).size, all.tiles)
        // The size estimate is 14 000 bytes per tile.
        assertEquals(all.tiles * 14_000L, all.approximateBytes)
        val first = tileKeys(city).first()
        OfflineTileStore(rule.app).save(TileSource.key(first.zoom, first.x, first.y), byteArrayOf(1))
        // Saving one tile under its TileSource key must lower the estimate by one, so only unsaved
        // tiles are counted.
        assertEquals(all.tiles - 1, downloader.estimate(city).tiles)
    }

    @Test
    fun backendRouteIsParsedIntoPointsAndCachedPerElevenMetres() = runBlocking {
        val api = ApiClient(session)
        // One alternative is requested. The primary plan must start at the requested start
        // latitude and end at the requested end longitude.
        val options = RouteClient().buildRoutes(api, 55.7901, 49.1101, 55.8301, 49.0601, alternatives = 1)!!
        val plan = options.primary!!
        assertEquals(7, plan.points.size)
        assertEquals(55.7901, plan.points.first().first, 1e-9)
        assertEquals(49.0601, plan.points.last().second, 1e-9)
        assertEquals(5435f, plan.distanceM)
        assertEquals(10, plan.minutes)
        assertEquals(listOf(5), options.alternatives.map { it.points.size })

        val single = RouteClient().buildRoute(api, 55.7902, 49.1102, 55.8302, 49.0602)!!
        // These points differ from the previous ones by at most 0.00002°. assertSame requires the
        // cached object itself, returned even through a new RouteClient.
        assertSame(single, RouteClient().buildRoute(api, 55.79021, 49.11018, 55.83018, 49.06021))
    }

    @Test
    fun aJoinedRouteLoadOutlivesTheCallerThatStartedIt() = runBlocking {
        val slow = ServerSocket(0)
        // Serves one connection only: it reads headers up to the blank line, waits 1 s, then sends
        // a two-point route and closes. A second request could not be answered.
        thread {
            slow.accept().use { socket ->
                val request = socket.getInputStream().bufferedReader()
                while (request.readLine().orEmpty().isNotEmpty()) Unit
                Thread.sleep(1000)
                val body = """{"found":true,"points":[{"lat":55.1,"lng":49.1},{"lat":55.2,"lng":49.2}]}"""
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".toByteArray())
            }
        }
        ServerEndpoints(rule.app).setManual("http://127.0.0.1:${slow.localPort}/api/v1")
        val api = ApiClient(session)
        val first = launch { RouteClient().buildRoute(api, 55.1, 49.1, 55.2, 49.2) }
        delay(300)
        // Started 300 ms after the first call for the same route, so it joins the load in flight
        // instead of making its own request.
        val joined = async { RouteClient().buildRoute(api, 55.1, 49.1, 55.2, 49.2) }
        delay(300)
        first.cancel()
        // The first caller was cancelled before the reply, yet the joined caller must get both
        // points.
        assertEquals(2, joined.await()!!.points.size)
    }
}
