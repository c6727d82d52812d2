/*
 * Handles the back button and passes actions on to other helpers, using Compose state holders that
 * the caller owns and that each function changes in place. handleBackPress looks at these holders
 * in a fixed priority order and resets only the first one that is active. The other functions are
 * thin wrappers: some forward their arguments unchanged to togglePreferredDriver, exitApp or
 * applyMapPick, and one records a rating in a map of ratings.
 */
package ru.landetra.passenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.AddressField
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride

/**
 * Системная кнопка «назад»: закрывает самый верхний открытый слой,
 * потом останавливает голосовой ввод, потом возвращает на вкладку «Поездки»,
 * и только после этого спрашивает о выходе из приложения.
 */
private fun handleBackPress(
    client: ApiClient,
    voiceInput: VoiceInputController,
    viewRide: MutableState<Ride?>,
    mapPickField: MutableState<AddressField?>,
    mapPickPoint: MutableState<Pair<Double, Double>?>,
    showSettings: MutableState<Boolean>,
    showRejectionReason: MutableState<Boolean>,
    showClassInfo: MutableState<Boolean>,
    ratingRideId: MutableState<String?>,
    showSupport: MutableState<Boolean>,
    showAccount: MutableState<Boolean>,
    showPlaces: MutableState<Boolean>,
    showPromo: MutableState<Boolean>,
    showMore: MutableState<Boolean>,
    editingField: MutableState<AddressField?>,
    addressSearching: MutableState<Boolean>,
    addressSearchError: MutableState<String?>,
    selectedTab: MutableState<TaxiTab>,
    showExitConfirm: MutableState<Boolean>,
) {
    // Each press runs only the first matching branch, so the order of branches sets the priority.
    // For example, if ride details and settings are both open, the first press clears only
    // viewRide and the second closes settings.
    when {
        viewRide.value != null -> viewRide.value = null
        // The picked point is cleared along with the field, so no point is left over once map
        // picking is closed.
        mapPickField.value != null -> {
            mapPickField.value = null
            mapPickPoint.value = null
        }
        showSettings.value -> showSettings.value = false
        showRejectionReason.value -> showRejectionReason.value = false
        showClassInfo.value -> showClassInfo.value = false
        ratingRideId.value != null -> ratingRideId.value = null
        showSupport.value -> showSupport.value = false
        showAccount.value -> showAccount.value = false
        showPlaces.value -> showPlaces.value = false
        showPromo.value -> showPromo.value = false
        showMore.value -> showMore.value = false
        // Closing the address editor also resets its searching and error flags and calls
        // cancelAddressSearch on the client.
        editingField.value != null -> {
            editingField.value = null
            addressSearching.value = false
            addressSearchError.value = null
            client.cancelAddressSearch()
        }
        // Voice input is stopped only when no overlay or editor is open.
        voiceInput.isListening -> voiceInput.stop()
        // From any other tab, a press returns to ORDERS. The exit dialog opens only on a press
        // made while ORDERS is already selected.
        selectedTab.value != TaxiTab.ORDERS -> selectedTab.value = TaxiTab.ORDERS
        else -> showExitConfirm.value = true
    }
}

private fun onPreferredDriverClick(
    scope: CoroutineScope,
    state: MutableState<*>,
    state1: MutableState<*>,
    client: ApiClient,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
) {
    // Passes all seven arguments through in the same order. Their star-projected types are not
    // checked here.
    togglePreferredDriver(scope, state, state1, client, state2, state3, state4)
}

// Подтверждение выхода: закрываем диалог и выходим из приложения.
private fun confirmExit(context: Context, showExitConfirm: MutableState<Boolean>) {
    showExitConfirm.value = false
    exitApp(context)
}

// Оценка поездки запоминается по её id, после чего окно оценки закрывается.
private fun rateRide(
    rideId: String,
    rideRatings: MutableState<Map<String, Int>>,
    ratingRideId: MutableState<String?>,
    rating: Int,
) {
    // The plus operator builds a new map, and a repeated id replaces its rating: {"a"=4} plus ("a"
    // to 5) gives {"a"=5}. Assigning the new map to rideRatings changes the state value.
    rideRatings.value = rideRatings.value + (rideId to rating)
    ratingRideId.value = null
}

// Точка, выбранная на карте, применяется к полю, для которого карту открыли.
private fun onMapPicked(
    field: AddressField,
    scope: CoroutineScope,
    state: MutableState<*>,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    state5: MutableState<*>,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    client: ApiClient,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    lat: Double,
    lng: Double,
    label: String,
) {
    // field moves from the first parameter to just before lat, and the argument order must match
    // applyMapPick.
    applyMapPick(
        scope, state, state1, state2, state3, state4, state5, state6, state7, state8, state9,
        client, state10, state11, state12, state13, state14, field, lat, lng, label,
    )
}
