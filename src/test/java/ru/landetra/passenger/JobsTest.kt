/*
 * One short test for each job of shared/JOBS.md: MainActivity in Robolectric, driven through its
 * screens by the Compose test rule, against the stand-in server on this machine.
 */
package ru.landetra.passenger

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.PassengerLocationService
import ru.landetra.passenger.data.SessionStore

/**
 * Starts signed out, so the sign-in screen comes first. A wrong code must be refused, and then the
 * real code must open the Заказы tab.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest(signedIn = false) {
    @Test
    fun wrongCodeIsRefusedThenTheCodeSignsIn() {
        type("Как к вам обращаться", "Анна")
        type("Номер телефона", app.phone)
        click("Получить")
        await("Код из 4 цифр")
        // The code is read back from its own field after "Получить", so the test needs that field
        // to hold a number at this point; otherwise toInt would throw.
        val code = text("Код из 4 цифр")
        // The wrong code is the real one plus one, modulo 10 000, padded to four digits. "0420"
        // becomes "0421" and "9999" wraps to "0000", so it always differs from the real code and
        // still has four digits.
        type("Код из 4 цифр", "%04d".format((code.toInt() + 1) % 10_000))
        click("Войти")
        await("Неверный код")
        // Typing the code read earlier replaces the wrong one; after "Войти" the Заказы tab must
        // show.
        type("Код из 4 цифр", code)
        click("Войти")
        await("Заказы")
    }
}

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest(signedIn = true) {
    @Test
    fun signedInStartOpensHomeRunsTheServiceAndBackAsksBeforeExit() {
        await("Заказы")
        // The shadow application records every started service. nextStartedService takes the
        // earliest one off that record, and it must be PassengerLocationService.
        assertEquals(PassengerLocationService::class.java.name, shadowOf(app.app).nextStartedService.component?.className)
        // Back is dispatched on the activity itself. The app must answer with an exit question
        // instead of finishing, and "Остаться" dismisses it.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await("Выйти из приложения?")
        click("Остаться")
    }
}

@RunWith(RobolectricTestRunner::class)
class AddressTest : AppTest(signedIn = true) {
    @Test
    fun gpsFillsPickupAndVoiceFillsDropoff() {
        // The pickup GPS button must fill the pickup with the address the server returns for the
        // current fix.
        compose.onNodeWithContentDescription("Адрес подачи по GPS").performClick()
        await("улица Баумана, 44")
        val speech = ComponentName("test.speech", "test.speech.Recognizer")
        // Robolectric's package manager lists no speech service at first. Registering a component
        // with the RecognitionService filter makes recognition look available, so the voice button
        // creates a recognizer.
        shadowOf(app.app.packageManager).addServiceIfNotPresent(speech)
        shadowOf(app.app.packageManager).addIntentFilterForService(speech, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        // Index 1 is the second voice button; the address it must fill is the drop-off, per the
        // test name.
        compose.onAllNodesWithContentDescription("Назвать голосом")[1].performClick()
        // Idling first lets the click create its recognizer before the latest one is looked up.
        compose.waitForIdle()
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Кремлёвская 2")) }
        // The results bundle is delivered as if speech had ended. The drop-off field must then
        // show the recognised phrase.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        await("Кремлёвская 2")
    }
}

/** Orders a ride from the ORDERS tab and moves it as the driver's side does. */
abstract class RideTest : AppTest(signedIn = true) {
    /**
     * Starts on the Заказы tab with empty fields. It types part of each address, picks the
     * suggestion, and ends on the driver search. Each await gates the next step on the screen
     * having caught up.
     */
    fun order() {
        type("Откуда", "Баумана")
        await("улица Баумана, 44")
        click("улица Баумана, 44")
        type("Куда", "вокзал")
        await("улица Привокзальная, 1")
        click("улица Привокзальная, 1")
        await("Цена по тарифу")
        click("Заказать")
        await("Ищем водителя")
    }

    /**
     * Sets the status TestServer reports for the last ride. Later awaits then check that the app
     * shows the matching state.
     */
    fun driver(status: String) = TestServer.stub("rides/last/status", """{"status":"$status"}""")
}

@RunWith(RobolectricTestRunner::class)
class OrderTest : RideTest() {
    @Test
    fun orderShowsTheSearchWithNearbyDriversAndTabsSwitch() {
        order()
        await("Машин рядом")
        // Passes through every other tab and back to Заказы; the running search must still be
        // shown afterwards.
        for (tab in listOf("Избранное", "История", "Профиль", "Заказы")) click(tab)
        await("Ищем водителя")
    }
}

@RunWith(RobolectricTestRunner::class)
class QuoteTest : AppTest(signedIn = true) {
    @Test
    fun fixedQuoteThenMeterQuote() {
        type("Откуда", "Баумана")
        type("Куда", "Кремлёвская")
        await("Цена по тарифу")
        // Clearing the destination turns the fixed quote into a metered one, which shows the
        // boarding price ("Посадка").
        click("Без адреса назначения (по таксометру)")
        await("по таксометру")
        await("Посадка")
    }
}

@RunWith(RobolectricTestRunner::class)
class ActiveRideTest : RideTest() {
    @Test
    fun statusMapDiscountAndCancel() {
        // Stubbed before the order, so the 5% discount is already known to the server when the
        // ride is assigned.
        TestServer.stub("discount", """{"phone":"${app.phone}","percent":5}""")
        order()
        driver("driver_assigned")
        await("Водитель назначен")
        // The first "Применить" opens a step that shows "Отмена". The node that confirms is the
        // last "Применить" on screen.
        click("Применить")
        await("Отмена")
        compose.onAllNodesWithText("Применить").onLast().performClick()
        await("Скидка 5%")
        // The ride map animates without end, so Compose would never idle. Time is stepped by hand
        // while the map is open and auto-advance is restored before the next click that waits for
        // idle.
        compose.mainClock.autoAdvance = false
        click("Показать на карте")
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithContentDescription("Закрыть карту").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        compose.mainClock.autoAdvance = true
        click("Отменить")
        await("Откуда")
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatTest : RideTest() {
    @Test
    fun passengerWritesAndSpeaksAndDriverAnswers() {
        order()
        driver("driver_assigned")
        await("Чат")
        click("Чат")
        await("Чат поездки пуст")
        type("Сообщение", "Я у входа")
        compose.onNodeWithContentDescription("Отправить").performClick()
        await("Я у входа")
        // Stubs a message from the driver's side; the chat must show it without any action from
        // the passenger.
        TestServer.stub("rides/last/driver-message", """{"text":"Подъезжаю"}""")
        await("Подъезжаю")
        // The shadow MediaRecorder writes nothing, so the clip the microphone would write is laid
        // down under each name the recorder may have picked while starting.
        val from = System.currentTimeMillis()
        compose.onAllNodesWithContentDescription("Голосовое сообщение").onFirst().performClick()
        val clips = File(app.app.cacheDir, "ride-chat")
        // If the click took from T to T+3 ms, four files voice-T.m4a … voice-(T+3).m4a are
        // written, each 64 bytes of value 7. So whichever name was picked, a clip exists.
        for (time in from..System.currentTimeMillis()) File(clips, "voice-$time.m4a").writeBytes(ByteArray(64) { 7 })
        click("Идёт запись", substring = true)
        // Every media file now reports a duration of 1 000 ms and no preparation delay, so
        // playback of the clip can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Прослушать голосовое").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Прослушать голосовое").performClick()
        // "Остановить" appearing means playback of the recorded clip has started.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Остановить").fetchSemanticsNodes().isNotEmpty() }
    }
}

@RunWith(RobolectricTestRunner::class)
class ReceiptHistoryTest : RideTest() {
    @Test
    fun receiptPreferredDriverRatingThenHistoryRepeat() {
        order()
        // The four statuses are stubbed back to back with no waits between them. Only the
        // completed screen is awaited, with a longer 20 s limit.
        for (status in listOf("driver_assigned", "driver_arrived", "in_progress", "completed")) driver(status)
        await("Поездка завершена", seconds = 20)
        click("Сохранить")
        await("Убрать")
        click("Готово")
        await("Оцените поездку")
        click("5")
        click("История")
        click("Повторить")
        // "Повторить" from history must refill the pickup with the earlier ride's address.
        assertEquals("улица Баумана, 44", text("Откуда"))
    }
}

@RunWith(RobolectricTestRunner::class)
class FavoritesTest : AppTest(signedIn = true) {
    @Test
    fun favouriteIsListedOrderedAndDeleted() {
        // The favourite is created through the API, behind the UI's back. Recreating the activity
        // makes the tab load the list afresh.
        ApiClient(SessionStore(app.app)).createFavorite("Домой", "улица Баумана, 44", "улица Привокзальная, 1", "econom")
        compose.activityRule.scenario.recreate()
        click("Избранное")
        await("Домой")
        click("Заказать")
        await("Ищем водителя")
        click("Избранное")
        click("Удалить")
        await("Избранных маршрутов пока нет")
    }
}
