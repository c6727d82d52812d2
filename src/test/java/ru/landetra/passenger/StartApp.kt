/*
 * The README's start command: MainActivity in Robolectric against the server that
 * -Dlandetra.server names (else a stub started here), kept running -Dlandetra.minutes minutes.
 */
package ru.landetra.passenger

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0) val app = AppRule(signedIn = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.onNodeWithText("Номер телефона").assertIsDisplayed()
        val until = System.currentTimeMillis() + 60_000L * (System.getProperty("landetra.minutes")?.toLongOrNull() ?: 0)
        while (System.currentTimeMillis() < until) {
            Thread.sleep(1_000)
            compose.mainClock.advanceTimeBy(1_000)
        }
    }
}
