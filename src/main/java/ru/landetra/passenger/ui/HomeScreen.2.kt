/*
 * Helpers for the passenger home screen, each writing directly into the screen's Compose
 * MutableState holders. openMapPick chooses a start coordinate and opens the map picker by setting
 * pendingPoint and mapPickField. applyMapPick writes the picked point into the chosen field and
 * clears those same holders, so it closes what openMapPick opened. The two favourite openers fill
 * favoriteDraft and favoriteTitle and show the dialog, and saveFavorite sends a draft on the IO
 * dispatcher and then reloads the favourites list.
 */
package ru.landetra.passenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.landetra.passenger.data.AddressField
import ru.landetra.passenger.data.AddressSuggestion
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.ApiException
import ru.landetra.passenger.data.FavoriteDraft
import ru.landetra.passenger.data.FavoriteRoute
import ru.landetra.passenger.data.LocationTracker
import ru.landetra.passenger.data.Ride

private fun openMapPick(
    tracker: LocationTracker,
    focusManager: FocusManager,
    client: ApiClient,
    pickupPoint: MutableState<Pair<Double, Double>?>,
    viaPoint: MutableState<Pair<Double, Double>?>,
    dropoffPoint: MutableState<Pair<Double, Double>?>,
    errorMessage: MutableState<String?>,
    editingField: MutableState<AddressField?>,
    mapPickMode: MutableState<Boolean>,
    pendingQuery: MutableState<String?>,
    pendingPoint: MutableState<Pair<Double, Double>?>,
    mapPickField: MutableState<AddressField?>,
    field: AddressField,
) {
    // The field's already chosen point comes first; only when it is null does the tracker's latest
    // fix become the start.
    val saved = when (field) {
        AddressField.PICKUP -> pickupPoint.value
        AddressField.VIA -> viaPoint.value
        AddressField.DROPOFF -> dropoffPoint.value
    }
    val latest = tracker.latest
    // Без выбранной точки карта открывается у текущего местоположения.
    val start = saved ?: latest?.let { it.latitude to it.longitude }
    // With neither a saved point nor a location fix, the picker stays closed and only the error
    // message is set.
    if (start == null) {
        errorMessage.value = "Включите геолокацию — по ней карта откроется рядом с вами"
        return
    }
    // Before the picker opens, text input state is dropped: focus is cleared, the address search
    // is cancelled, and editing, map-pick mode and the pending query are reset.
    focusManager.clearFocus()
    client.cancelAddressSearch()
    editingField.value = null
    mapPickMode.value = false
    pendingQuery.value = null
    // pendingPoint carries the start coordinate and mapPickField the target field; applyMapPick
    // sets both back to null.
    pendingPoint.value = start
    mapPickField.value = field
}

private fun applyMapPick(
    scope: CoroutineScope,
    pickupText: MutableState<String>,
    pickupPoint: MutableState<Pair<Double, Double>?>,
    pickupAuto: MutableState<Boolean>,
    pickupSuggestions: MutableState<List<AddressSuggestion>>,
    viaText: MutableState<String>,
    viaPoint: MutableState<Pair<Double, Double>?>,
    viaSuggestions: MutableState<List<AddressSuggestion>>,
    dropoffText: MutableState<String>,
    dropoffPoint: MutableState<Pair<Double, Double>?>,
    dropoffSuggestions: MutableState<List<AddressSuggestion>>,
    client: ApiClient,
    mapPickField: MutableState<AddressField?>,
    pendingPoint: MutableState<Pair<Double, Double>?>,
    editingField: MutableState<AddressField?>,
    mapPickMode: MutableState<Boolean>,
    pendingQuery: MutableState<String?>,
    field: AddressField,
    lat: Double,
    lng: Double,
    label: String,
) {
    // Each field gets the label as text and the point as coordinates, and its suggestions are
    // emptied. Only pickup also turns pickupAuto off, so saveFavorite no longer sends the tracker
    // location for it.
    when (field) {
        AddressField.PICKUP -> {
            pickupText.value = label
            pickupPoint.value = lat to lng
            pickupAuto.value = false
            pickupSuggestions.value = emptyList()
        }
        AddressField.VIA -> {
            viaText.value = label
            viaPoint.value = lat to lng
            viaSuggestions.value = emptyList()
        }
        AddressField.DROPOFF -> {
            dropoffText.value = label
            dropoffPoint.value = lat to lng
            dropoffSuggestions.value = emptyList()
        }
    }
    // Фоновая отправка адреса — только если в подписи есть буквы.
    if (label.any { it.isLetter() }) {
        // The remember call is launched in scope on the IO dispatcher, so this function returns
        // without waiting for it.
        scope.launch {
            withContext(Dispatchers.IO) { client.rememberAddress(label, lat, lng) }
        }
    }
    // The picker state set by openMapPick is cleared last, after the field values are written.
    mapPickField.value = null
    pendingPoint.value = null
    editingField.value = null
    mapPickMode.value = false
    pendingQuery.value = null
}

private fun saveFavorite(
    scope: CoroutineScope,
    savingFavorite: MutableState<Boolean>,
    context: Context,
    client: ApiClient,
    vehicleClass: String,
    tracker: LocationTracker,
    pickupAuto: MutableState<Boolean>,
    favorites: MutableState<List<FavoriteRoute>>,
    errorMessage: MutableState<String?>,
    draft: FavoriteDraft,
    title: String,
) {
    // The flag is set before launch and reset in finally, so it returns to false after success,
    // after an ApiException and after any other Exception.
    savingFavorite.value = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                // The tracker's latest location goes with the save only while pickup is automatic;
                // otherwise null is passed.
                val location = if (pickupAuto.value) tracker.latest else null
                client.saveFavorite(title, draft, vehicleClass, location)
            }
            // After saving, the whole list is fetched again with getFavorites rather than updated
            // locally.
            favorites.value = withContext(Dispatchers.IO) {
                client.getFavorites()
            }
            SoundNotifier.notifyEvent(context, 300L)
            errorMessage.value = null
        } catch (error: ApiException) {
            errorMessage.value = error.message
        } catch (_: Exception) {
            errorMessage.value = "Связь пропала — данные обновятся автоматически, когда она вернётся"
        } finally {
            savingFavorite.value = false
        }
    }
}

/// Текущий маршрут (откуда → куда) — в избранное.
fun openSaveCurrentFavorite(
    blocked: MutableState<Boolean>,
    dropoffText: MutableState<String>,
    pickupText: MutableState<String>,
    pickupPoint: MutableState<Pair<Double, Double>?>,
    dropoffPoint: MutableState<Pair<Double, Double>?>,
    favoriteDraft: MutableState<FavoriteDraft?>,
    favoriteTitle: MutableState<String>,
    showFavoriteDialog: MutableState<Boolean>,
) {
    // Nothing opens while blocked is true or the dropoff text is blank.
    if (!blocked.value && !dropoffText.value.isBlank()) {
        favoriteDraft.value = FavoriteDraft(
            title = pickupText.value,
            address = dropoffText.value,
            pickupLat = pickupPoint.value,
            dropoffLat = dropoffPoint.value,
        )
        // A 25-character pickup becomes its first 20 characters plus "…", 21 in all; 20 characters
        // or fewer stay unchanged.
        favoriteTitle.value =
            if (pickupText.value.length > 20) pickupText.value.take(20) + "…" else pickupText.value
        showFavoriteDialog.value = true
    }
}

/// Маршрут из истории — в избранное; берём его координаты, если они
/// есть, также как текущий маршрут.
private fun openSaveHistoryFavorite(
    favoriteDraft: MutableState<FavoriteDraft?>,
    favoriteTitle: MutableState<String>,
    showFavoriteDialog: MutableState<Boolean>,
    ride: Ride,
) {
    // Rides without a dropoff are skipped; a null dropoffAddress still becomes an empty string.
    if (!ride.hasDropoff) return
    favoriteDraft.value = FavoriteDraft(
        title = ride.pickupAddress,
        address = ride.dropoffAddress ?: "",
        comment = ride.pickupNote,
        entrance = ride.entrance,
        pickupLat = ride.pickupLat?.let { lat -> ride.pickupLng?.let { lng -> lat to lng } },
        dropoffLat = ride.dropoffLat?.let { lat -> ride.dropoffLng?.let { lng -> lat to lng } },
    )
    // Unlike the current route, the title is cut at 20 characters with no ellipsis.
    favoriteTitle.value = ride.pickupAddress.take(20)
    showFavoriteDialog.value = true
}
