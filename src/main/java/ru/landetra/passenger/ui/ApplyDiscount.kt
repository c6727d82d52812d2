/*
 * Applies a percentage discount via requestDiscount, puts the returned ride on screen, refreshes
 * the discount balance, plays a notification and clears the error; failures set an error text, and
 * applyingDiscount is reset on every outcome.
 */
package ru.landetra.passenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.ApiException
import ru.landetra.passenger.data.DiscountBalance
import ru.landetra.passenger.data.Ride

/** Применить скидку и обновить заказ и баланс скидок на экране. */
internal suspend fun applyDiscount(
    notifierContext: Context,
    api: ApiClient,
    ride: Ride,
    percent: Int,
    current: MutableState<Ride?>,
    discountBalance: MutableState<DiscountBalance>,
    error: MutableState<String?>,
    applyingDiscount: MutableState<Boolean>,
) {
    try {
        // If this throws, current keeps the old ride and none of the steps below run.
        current.value = withContext(Dispatchers.IO) { requestDiscount(api, ride, percent) }
        // баланс мог измениться — обновим его; при ошибке остаётся прежний
        runCatching { withContext(Dispatchers.IO) { fetchDiscountBalance(api) } }
            .onSuccess { discountBalance.value = it }
        // Runs whenever the discount call succeeded, even if the balance refresh failed.
        SoundNotifier.notifyEvent(notifierContext, 300)
        error.value = null
    } catch (e: ApiException) {
        error.value = e.message
    } catch (e: Exception) {
        error.value = "Связь пропала — данные обновятся автоматически, когда она вернётся"
    } finally {
        applyingDiscount.value = false
    }
}
