/*
 * Jobs 4 and 12-15 of shared/JOBS.md, driven as a user drives MainActivity against the stand-in
 * server: picking a point on the map, the profile (share, update) and logout, offline region maps
 * (kept up from the ride map), the background service (promo push, location upload, automatic
 * offline region) and the network-economy switch.
 */
package ru.landetra.passenger

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.PassengerLocationService
import ru.landetra.passenger.data.SessionStore
import ru.landetra.passenger.ui.DownloadedRegions
import ru.landetra.passenger.ui.OfflineTileStore

/** Polls [ok] off the UI until it holds, failing after [seconds]. */
private fun eventually(seconds: Long = 15, ok: () -> Boolean) {
    // The deadline is fixed once. ok runs before each deadline check, so a condition that holds on
    // the last try still passes. With the default 15 s and 250 ms sleeps, there are about 60 polls
    // before check throws IllegalStateException.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        Thread.sleep(250)
    }
}

/** A GPS fix near Парк Горького (улица Ершова, 1) in the stub's addresses. */
private fun AppTest.simulateGps() = app.simulateGps(55.7931, 49.1500)

@RunWith(RobolectricTestRunner::class)
class PickOnMapTest : AppTest(signedIn = true) {
    /** The map animates every frame, so Compose never idles: the clock is advanced by hand. */
    private fun awaitOnMap(text: String) = eventually {
        // Each poll moves Compose time by 100 ms, so the map and the data waiting on it advance
        // between checks.
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens the map pick for Куда at the GPS fix and waits until its address shows. */
    private fun pickUntilTheAddressShows() {
        simulateGps()
        // Auto-advance stays off from here. Callers must turn it back on before any helper that
        // waits for idle.
        compose.mainClock.autoAdvance = false
        // Index 2 is the third map-pick button. The "Куда на карте" title checks that it opens the
        // map pick for Куда.
        compose.onAllNodesWithContentDescription("Выбрать на карте")[2].performClick()
        awaitOnMap("Куда на карте")
        awaitOnMap("улица Ершова, 1")
    }

    @Test
    fun pickedPointFillsTheFieldAndIsRemembered() {
        pickUntilTheAddressShows()
        // Waits until at least one map tile has been written under filesDir/osm-tiles.
        eventually { File(app.app.filesDir, "osm-tiles").list().orEmpty().isNotEmpty() }
        click("Готово")
        compose.mainClock.autoAdvance = true
        // Once back on the form, the Куда field must hold the picked address.
        field("Куда").assert(hasText("улица Ершова, 1"))
        // The picked address must reach the server's learned places; it is polled because it may
        // not be there right after the click.
        eventually { "улица Ершова, 1" in ApiClient(SessionStore(app.app)).learnedPlaces() }
    }

    @Test
    fun doneRightAfterADragGivesTheNewPointsCoordinates() {
        pickUntilTheAddressShows()
        // Drags the map 300 px left at 40% of its height, then presses "Готово" at once. The field
        // must hold the new centre as "55.dddddd, 49.dddddd" rather than the earlier address.
        compose.onRoot().performTouchInput { swipe(Offset(centerX, height * 0.4f), Offset(centerX - 300f, height * 0.4f)) }
        click("Готово")
        compose.mainClock.autoAdvance = true
        assertTrue(Regex("""55\.\d{6}, 49\.\d{6}""").matches(text("Куда")))
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest(signedIn = true) {
    @Test
    fun profileShowsThePassengerAndLogoutSignsOut() {
        TestServer.stub("discount", """{"phone": "${app.phone}", "percent": 7}""")
        // Reports a version one above the running build, so the profile offers an update.
        TestServer.stub("app-update", """{"versionCode": ${BuildConfig.VERSION_CODE + 1}}""")
        // Recreating the activity makes the profile read the discount and update stubs.
        compose.activityRule.scenario.recreate()
        click("Профиль")
        await("Анна")
        await(app.phone)
        await("Накопительная скидка: 7%")
        compose.onNodeWithText("Поделиться").performScrollTo().performClick()
        // "Поделиться" must start a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app.app).nextStartedActivity.action)
        compose.onNodeWithText("Обновить").performScrollTo().performClick()
        // Without install permission, the app must explain and open the unknown-sources settings
        // screen.
        await("Разрешите установку из этого источника", seconds = 30)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.app).nextStartedActivity.action)
        // After permission is granted, a second "Обновить" must start an activity for an APK. Peek
        // leaves it on the record.
        shadowOf(app.app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Обновить").performScrollTo().performClick()
        eventually { shadowOf(app.app).peekNextStartedActivity()?.type == "application/vnd.android.package-archive" }
        TestServer.stub("app-update", """{"versionCode": 0}""")
        // The token is kept so the server can be asked about it after logout.
        val token = SessionStore(app.app).accessToken
        compose.onNodeWithText("Выйти из аккаунта").performScrollTo().performClick()
        await("Номер телефона")
        // Logout must clear the stored access token.
        assertNull(SessionStore(app.app).accessToken)
        val me = URL(TestServer.url + "/auth/me").openConnection() as HttpURLConnection
        me.setRequestProperty("Authorization", "Bearer $token")
        // The old token must be refused by the server as well, with 401 from /auth/me.
        assertEquals(401, me.responseCode)
    }
}

@RunWith(RobolectricTestRunner::class)
class OfflineMapTest : RideTest() {
    private fun openOfflineMaps() {
        click("Профиль")
        // "Скачать" on the profile opens the offline region list; the region screen has its own
        // "Скачать", hence onLast below.
        compose.onNodeWithText("Скачать").performScrollTo().performClick()
        await("Офлайн-карты по регионам")
    }

    @Test
    fun downloadsARegionKeepsRideMapTilesAndDeletesIt() {
        openOfflineMaps()
        compose.onNodeWithText("Оренбургская область").performScrollTo().performClick()
        // The count to download must match the count stored once the download is done.
        await("К загрузке: 246 тайлов")
        compose.onAllNodesWithText("Скачать").onLast().performClick()
        await("Скачано ·", seconds = 60)
        await("В памяти телефона: 246 тайлов")
        // While offline maps are kept, the tiles the ride map shows are stored with them.
        compose.activityRule.scenario.recreate()
        order()
        driver("driver_assigned")
        await("Показать на карте")
        compose.mainClock.autoAdvance = false
        click("Показать на карте")
        // A stored tile count above 246 means tiles shown on the ride map were added to the
        // region's.
        eventually {
            compose.mainClock.advanceTimeBy(100)
            OfflineTileStore(app.app).stats().first > 246
        }
        compose.onNodeWithContentDescription("Закрыть карту").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        compose.mainClock.autoAdvance = true
        openOfflineMaps()
        // "Очистить" must empty the store, and no region may still be marked as downloaded.
        click("Очистить")
        await("В памяти телефона: 0 тайлов")
        assertEquals(0, compose.onAllNodesWithText("Скачано ·", substring = true).fetchSemanticsNodes().size)
    }
}

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest : AppTest(signedIn = true) {
    @Test
    fun promoBecomesANotificationLocationIsUploadedAndItsRegionStored() {
        await("Заказы")
        assertEquals(PassengerLocationService::class.java.name, shadowOf(app.app).nextStartedService.component?.className)
        // The service is created directly, so its background work runs in this test even though
        // the activity only asked for it to start.
        val service = Robolectric.buildService(PassengerLocationService::class.java).create()
        try {
            simulateGps()
            val notifications = shadowOf(app.app.getSystemService(NotificationManager::class.java))
            eventually {
                // The promo is stubbed again on every poll, until a notification titled "Акция" is
                // posted.
                TestServer.stub("promo", """{"title": "Акция", "summary": "Минус 10% в выходные"}""")
                notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Акция" }
            }
            // The fix reaches the server through POST /rides/passenger-location.
            eventually(30) {
                // The server's state lists users. The passenger's entry must carry the exact
                // latitude that simulateGps sent.
                val users = JSONObject(TestServer.call("GET", TestServer.url + "/stub/state")).getJSONArray("users")
                (0 until users.length()).map(users::getJSONObject).any {
                    it.getString("phone") == app.phone && it.optJSONObject("location")?.optDouble("lat") == 55.7931
                }
            }
            // The region around the fix is stored for offline use (AutoOfflineRegion).
            eventually(60) { DownloadedRegions(app.app).isDone("auto-kazan") }
        } finally {
            // Destroyed in finally, so the service stops even when a check above fails.
            service.destroy()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class NetworkModeTest : AppTest(signedIn = true) {
    @Test
    fun economyModeIsSwitchedOnScreenAndTheAppKeepsWorking() {
        click("Связь: обычный режим")
        // The mode dialog has one toggle; "OK" applies it and the label must switch to economy.
        compose.onNode(isToggleable()).performClick()
        click("OK")
        await("Связь: экономия LTE/2G")
        // Address search must still work in economy mode.
        type("Откуда", "Баумана")
        await("улица Баумана, 44")
        click("Связь: экономия LTE/2G")
        click("Настройки сети")
        // "Настройки сети" must open the system data-roaming settings.
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app.app).nextStartedActivity.action)
        compose.onNode(isToggleable()).performClick()
        click("OK")
        await("Связь: обычный режим")
    }
}
