/*
 * The home screen's back-button action: a no-argument callback that runs handleBackPress with the
 * ApiClient, the VoiceInputController and the screen's state holders it was built with.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import ru.landetra.passenger.data.AddressField
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride

class BackPressAction(
    val client: ApiClient,
    val controller: VoiceInputController,
    val viewRide: MutableState<Ride?>,
    val mapPickField: MutableState<AddressField?>,
    val mapPickPoint: MutableState<Pair<Double, Double>?>,
    val showSettings: MutableState<Boolean>,
    val showRejectionReason: MutableState<Boolean>,
    val showClassInfo: MutableState<Boolean>,
    val ratingRideId: MutableState<String?>,
    val showSupport: MutableState<Boolean>,
    val showAccount: MutableState<Boolean>,
    val showPlaces: MutableState<Boolean>,
    val showPromo: MutableState<Boolean>,
    val showMore: MutableState<Boolean>,
    val editingField: MutableState<AddressField?>,
    val addressSearching: MutableState<Boolean>,
    val addressSearchError: MutableState<String?>,
    val selectedTab: MutableState<TaxiTab>,
    val showExitConfirm: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        handleBackPress(
            client, controller,
            viewRide,
            mapPickField,
            mapPickPoint,
            showSettings, showRejectionReason, showClassInfo,
            ratingRideId,
            showSupport, showAccount, showPlaces,
            showPromo, showMore,
            editingField,
            addressSearching,
            addressSearchError,
            selectedTab,
            showExitConfirm,
        )
    }
}
