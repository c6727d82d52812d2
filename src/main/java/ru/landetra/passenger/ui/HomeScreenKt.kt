/*
 * Private home-screen helpers that write their results into Compose MutableState holders passed in
 * by the caller, so the UI recomposes when those values change. Network calls run on
 * Dispatchers.IO inside coroutines launched on the caller's scope, and results are assigned after
 * withContext returns. refresh and refreshName pull data from ApiClient. logout stops sound and
 * ends the remote session before calling onLogout, and pickAddress fills one of three address
 * fields and closes the search.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.landetra.passenger.data.AddressField
import ru.landetra.passenger.data.AddressSuggestion
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.ApiException
import ru.landetra.passenger.data.DiscountBalance
import ru.landetra.passenger.data.FavoriteRoute
import ru.landetra.passenger.data.Ride

/**
 * The loads run one after another, so if the ride, history or favorites call throws, values
 * already assigned stay and the later ones keep their old values.
 */
private fun refresh(
    scope: CoroutineScope,
    client: ApiClient,
    currentRide: MutableState<Ride?>,
    rideHistory: MutableState<List<Ride>>,
    favoriteRoutes: MutableState<List<FavoriteRoute>>,
    discountBalance: MutableState<DiscountBalance>,
    error: MutableState<String?>,
) {
    scope.launch {
        try {
            currentRide.value = withContext(Dispatchers.IO) { client.loadCurrentRide() }
            rideHistory.value = withContext(Dispatchers.IO) { client.loadHistory() }
            favoriteRoutes.value = withContext(Dispatchers.IO) { client.loadFavorites() }
            // a failed balance request keeps the previous balance
            discountBalance.value = runCatching {
                withContext(Dispatchers.IO) { client.loadDiscountBalance() }
            }.getOrDefault(discountBalance.value)
            // Reached only when the three required loads succeed, so a balance failure on its own
            // never shows an error.
            error.value = null
        } catch (e: Exception) {
            // An ApiException's own message is shown; any other exception, or one with a null
            // message, gets the fixed connection-lost text.
            error.value = (e as? ApiException)?.message ?: "Связь пропала — данные обновятся автоматически, когда она вернётся"
        }
    }
}

/**
 * A failed request or a blank name leaves displayName as it was, so a known name is never replaced
 * with empty text.
 */
private fun refreshName(scope: CoroutineScope, client: ApiClient, displayName: MutableState<String?>) {
    scope.launch {
        val name = runCatching {
            withContext(Dispatchers.IO) { client.loadCurrentUser() }
        }.getOrNull()?.displayName

        if (!name.isNullOrBlank()) displayName.value = name
    }
}

private fun logout(scope: CoroutineScope, onLogout: () -> Unit, client: ApiClient) {
    // Runs before the coroutine starts, so sound stops while the remote logout is still pending.
    SoundNotifier.shutdown()
    scope.launch {
        withContext(Dispatchers.IO) { client.logoutRemote() }
        // Called only after logoutRemote returns.
        onLogout()
    }
}

private fun pickAddress(
    scope: CoroutineScope,
    pickupText: MutableState<String>,
    pickupCoords: MutableState<Pair<Double, Double>?>,
    pickupFocused: MutableState<Boolean>,
    pickupSuggestions: MutableState<List<AddressSuggestion>>,
    viaText: MutableState<String>,
    viaCoords: MutableState<Pair<Double, Double>?>,
    viaSuggestions: MutableState<List<AddressSuggestion>>,
    dropoffText: MutableState<String>,
    dropoffCoords: MutableState<Pair<Double, Double>?>,
    dropoffSuggestions: MutableState<List<AddressSuggestion>>,
    client: ApiClient,
    activeField: MutableState<AddressField?>,
    searchVisible: MutableState<Boolean>,
    searchQuery: MutableState<String?>,
    field: AddressField,
    suggestion: AddressSuggestion,
) {
    // For example, choosing a VIA suggestion sets viaText and viaCoords to (lat, lng) and clears
    // only the via suggestions. Only PICKUP also drops focus.
    when (field) {
        AddressField.PICKUP -> {
            pickupText.value = suggestion.label
            pickupCoords.value = suggestion.lat to suggestion.lng
            pickupFocused.value = false
            pickupSuggestions.value = emptyList()
        }

        AddressField.VIA -> {
            viaText.value = suggestion.label
            viaCoords.value = suggestion.lat to suggestion.lng
            viaSuggestions.value = emptyList()
        }

        AddressField.DROPOFF -> {
            dropoffText.value = suggestion.label
            dropoffCoords.value = suggestion.lat to suggestion.lng
            dropoffSuggestions.value = emptyList()
        }
    }
    // The search UI is closed below without waiting for selectAddress to finish.
    scope.launch {
        withContext(Dispatchers.IO) { client.selectAddress(suggestion) }
    }
    activeField.value = null
    searchVisible.value = false
    searchQuery.value = null
}
