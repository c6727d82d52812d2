/*
 * Helpers for the home screen that change only the Compose state holders passed to them.
 * repeatRide works synchronously: it copies a past ride's route into the order draft and clears
 * other input modes. cancelRide and togglePreferredDriver follow one pattern. Each sets a busy
 * flag, launches on the given scope, runs the API call on the IO dispatcher, writes results back
 * in the scope's context and clears the flag in finally. An ApiException shows its own message;
 * any other exception shows one fixed connection-loss text.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.landetra.passenger.data.AddressField
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.ApiException
import ru.landetra.passenger.data.DiscountBalance
import ru.landetra.passenger.data.FavoriteRoute
import ru.landetra.passenger.data.Ride

/**
 * Повтор прошлой поездки: переносит маршрут поездки в черновик заказа и
 * переключает вкладку. Координаты точки берутся, только если у неё есть и
 * широта, и долгота. Без адреса назначения ничего не делает.
 */
private fun repeatRide(
    pickupText: MutableState<String>,
    destText: MutableState<String>,
    viaText: MutableState<String>,
    pickupCoords: MutableState<Pair<Double, Double>?>,
    viaCoords: MutableState<Pair<Double, Double>?>,
    destCoords: MutableState<Pair<Double, Double>?>,
    aiSession: MutableState<Boolean>,
    aiNotice: MutableState<Boolean>,
    editingField: MutableState<AddressField?>,
    callTaxi: MutableState<Boolean>,
    callTaxiPhone: MutableState<String?>,
    tab: MutableState<TaxiTab>,
    r: Ride,
) {
    // The return happens before any assignment, so a ride without a destination leaves every draft
    // field exactly as it was.
    val dest = r.dropoffAddress?.takeIf { it.isNotBlank() } ?: return
    pickupText.value = r.pickupAddress
    destText.value = dest
    viaText.value = r.viaAddress.orEmpty()
    // A point gets coordinates only when both parts are present; for example, latitude 55.7 with a
    // null longitude yields null rather than a partial pair.
    pickupCoords.value = if (r.pickupLat != null && r.pickupLng != null) r.pickupLat to r.pickupLng else null
    viaCoords.value = if (r.viaLat != null && r.viaLng != null) r.viaLat to r.viaLng else null
    destCoords.value = if (r.dropoffLat != null && r.dropoffLng != null) r.dropoffLat to r.dropoffLng else null
    // сбрасываем прочие режимы и состояние ввода
    aiSession.value = false
    aiNotice.value = false
    editingField.value = null
    callTaxi.value = false
    callTaxiPhone.value = null
    // The tab switches last, after the draft and modes are already set.
    tab.value = TaxiTab.ORDERS
}

/**
 * Отмена поездки. При успехе сохраняет возвращённую поездку и обновляет данные
 * экрана; при сбое показывает текст ошибки.
 */
private fun cancelRide(
    scope: CoroutineScope,
    cancelling: MutableState<Boolean>,
    api: ApiClient,
    currentRide: MutableState<Ride?>,
    history: MutableState<List<Ride>?>,
    favorites: MutableState<List<FavoriteRoute>?>,
    discount: MutableState<DiscountBalance?>,
    errorText: MutableState<String?>,
    ride: Ride,
) {
    // The flag is set before launch so the UI sees the busy state at once, and finally resets it
    // on success and on every failure.
    cancelling.value = true
    scope.launch {
        try {
            val cancelled = withContext(Dispatchers.IO) { api.cancelRide(ride.id) }
            currentRide.value = cancelled
            // Refresh runs only after a successful cancel and gets the same state holders.
            refresh(scope, api, currentRide, history, favorites, discount, errorText)
        } catch (e: ApiException) {
            errorText.value = e.message
        } catch (_: Exception) {            // прочие сбои — общий текст без подробностей
            errorText.value = "Связь пропала — данные обновятся автоматически, когда она вернётся"
        } finally {
            cancelling.value = false
        }
    }
}

/**
 * Переключает предпочтение водителя для текущей поездки, затем перечитывает
 * историю. Если перечитать историю не удалось, остаётся прежняя. При сбое
 * переключения показывает текст ошибки.
 */
private fun togglePreferredDriver(
    scope: CoroutineScope,
    currentRide: MutableState<Ride?>,
    toggling: MutableState<Boolean>,
    api: ApiClient,
    receiptPreferred: MutableState<Boolean>,
    history: MutableState<List<Ride>?>,
    errorText: MutableState<String?>,
) {
    val ride = currentRide.value ?: return     // нет текущей поездки — ничего не делаем
    toggling.value = true
    scope.launch {
        try {
            val nowOn = withContext(Dispatchers.IO) {
                // The request asks for the opposite of the current value, but the stored result is
                // the server's answer. If the current value is false and the server returns false,
                // it stays false.
                api.setPreferredDriver(ride.id, !receiptPreferred.value)
            }
            receiptPreferred.value = nowOn
            // runCatching absorbs any history failure, so it never reaches the catch blocks below
            // and the error text is still cleared.
            val refreshed = runCatching { withContext(Dispatchers.IO) { api.rideHistory() } }
            history.value = refreshed.getOrElse { history.value }
            errorText.value = null
        } catch (e: ApiException) {
            errorText.value = e.message
        } catch (_: Exception) {
            errorText.value = "Связь пропала — данные обновятся автоматически, когда она вернётся"
        } finally {
            toggling.value = false
        }
    }
}
