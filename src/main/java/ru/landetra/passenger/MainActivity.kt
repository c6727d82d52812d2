/*
 * The app's start: wraps the screens in TaxiTheme and NetworkEconomyLayout and shows AuthScreen
 * while SessionStore holds no access token, else HomeScreen, which opens the ride, map, chat,
 * receipt and offline-map screens itself. While signed in, PassengerLocationService runs.
 */
package ru.landetra.passenger

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.LocationTracker
import ru.landetra.passenger.data.PassengerLocationService
import ru.landetra.passenger.data.SessionStore
import ru.landetra.passenger.ui.AuthScreen
import ru.landetra.passenger.ui.HomeScreen
import ru.landetra.passenger.ui.NetworkEconomyLayout
import ru.landetra.passenger.ui.TaxiTheme

class MainActivity : ComponentActivity() {
    private lateinit var tracker: LocationTracker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = SessionStore(this)
        val api = ApiClient(session)
        tracker = LocationTracker(this)
        tracker.start()
        val locationServiceIntent = Intent(this, PassengerLocationService::class.java)
        setContent {
            TaxiTheme {
                NetworkEconomyLayout {
                    val signedIn = remember { mutableStateOf(!session.accessToken.isNullOrBlank()) }
                    if (signedIn.value) {
                        LaunchedEffect(Unit) { ContextCompat.startForegroundService(this@MainActivity, locationServiceIntent) }
                        HomeScreen(api, session, tracker) {
                            stopService(locationServiceIntent)
                            signedIn.value = false
                        }
                    } else {
                        AuthScreen(api, session) { signedIn.value = true }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        tracker.stop()
        super.onDestroy()
    }
}
