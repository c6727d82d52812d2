/*
 * Gives the home screen one-line read and write helpers over Compose MutableState holders (text,
 * flags, counters, floats, coordinate pairs, lists, rides, pricing, tabs), plus the logic that
 * drives address entry. focusAddress records which address field is active and clears the typing
 * flag, then hands off to loadNearby. loadNearby fetches nearby suppliers for the last tracked
 * location off the main thread and writes them into that field's suggestion list. It only writes
 * them if the active field and typing flag still allow it when the result arrives. addressField
 * and addressTyping are read both before and after the suspension, so their writes must precede
 * the launch.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.landetra.passenger.R
import ru.landetra.passenger.data.AddressField
import ru.landetra.passenger.data.AddressSuggestion
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.DiscountBalance
import ru.landetra.passenger.data.FavoriteDraft
import ru.landetra.passenger.data.FavoriteRoute
import ru.landetra.passenger.data.LocationTracker
import ru.landetra.passenger.data.NearbySupply
import ru.landetra.passenger.data.Ride
import ru.landetra.passenger.data.RideChatSummary
import ru.landetra.passenger.data.RidePricing
import ru.landetra.passenger.data.VoiceTarget
import android.content.Context
import androidx.compose.ui.focus.FocusManager
import ru.landetra.passenger.data.ApiException
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.landetra.passenger.data.SessionStore

/**
 * Each readState helper just returns state.value; called during composition, that read is still
 * recorded by the snapshot system, so the caller recomposes on change exactly as with a direct
 * read.
 */
fun readState1(state: MutableState<String>): String = state.value

fun readState4(state: MutableState<String>): String = state.value

fun readState7(state: MutableState<Boolean>): Boolean = state.value

/**
 * Each writeState helper assigns state.value directly with no check against the current value,
 * leaving any change detection to the state's own equality policy.
 */
private fun writeState8(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readState10(state: MutableState<String>): String = state.value

fun readState13(state: MutableState<String>): String = state.value

fun readState16(state: MutableState<Pair<Double, Double>>): Pair<Double, Double> = state.value

fun readState19(state: MutableState<Pair<Double, Double>>): Pair<Double, Double> = state.value

fun readState22(state: MutableState<Pair<Double, Double>>): Pair<Double, Double> = state.value

/**
 * Makes pickup follow the tracked location and bumps gpsFillToken; the bump yields a new token
 * value even when useTrackedPickup was already true, so anything keyed on the token sees every
 * request, e.g. a second call moves the token from 3 to 4 while the flag stays true.
 */
fun resolvePickupByGps(
    useTrackedPickup: MutableState<Boolean>,
    gpsFillToken: MutableState<Int>,
) {
    useTrackedPickup.value = true
    // += reads then writes the state, so two calls in a row move the token by two, e.g. 3 to 5.
    gpsFillToken.value += 1
}

private fun readState25(state: MutableState<AddressField>): AddressField = state.value

private fun readState28(state: MutableState<Pair<Double, Double>>): Pair<Double, Double> = state.value

private fun readState31(state: MutableState<List<AddressSuggestion>>): List<AddressSuggestion> = state.value

// Offers places near the last known location as suggestions for the given field,
// unless the user has started typing or moved to another field meanwhile.
private fun loadNearby(
    tracker: LocationTracker,
    scope: CoroutineScope,
    nearbyLoading: MutableState<Boolean>,
    client: ApiClient,
    addressTyping: MutableState<Boolean>,
    addressField: MutableState<AddressField>,
    pickupSuggestions: MutableState<List<AddressSuggestion>>,
    viaSuggestions: MutableState<List<AddressSuggestion>>,
    dropoffSuggestions: MutableState<List<AddressSuggestion>>,
    suggestionsHint: MutableState<String>,
    field: AddressField,
) {
    // With no known location the function returns before touching the loading flag or any
    // suggestion list, so earlier suggestions stay visible.
    val latest = tracker.latest ?: return
    // Set before launching so the UI can show loading at once; it is cleared only after the fetch
    // returns.
    nearbyLoading.value = true
    scope.launch {
        // The network lookup runs on the IO dispatcher; everything after it resumes on the scope's
        // own dispatcher, where the states are written.
        val list = withContext(Dispatchers.IO) { fetchNearbyAddresses(client, latest) }
        nearbyLoading.value = false
        // The loading flag is cleared before this check, so loading stops even when the result is
        // discarded. Example: focus PICKUP, then DROPOFF before the reply comes back; addressField
        // is now DROPOFF, which is not PICKUP, so the pickup list is dropped.
        if (addressTyping.value || addressField.value != field) return@launch
        // Only the list of the requested field is replaced; the other two keep their contents.
        when (field) {
            AddressField.PICKUP -> pickupSuggestions.value = list
            AddressField.VIA -> viaSuggestions.value = list
            AddressField.DROPOFF -> dropoffSuggestions.value = list
        }
        // The hint changes only together with an applied list, never for a discarded result.
        suggestionsHint.value = "Рядом с вами"
    }
}

/**
 * Entry point for a field gaining focus; it prepares the two states that loadNearby's stale-result
 * check reads, then triggers the nearby lookup.
 */
private fun focusAddress(
    addressField: MutableState<AddressField>,
    addressTyping: MutableState<Boolean>,
    tracker: LocationTracker,
    scope: CoroutineScope,
    nearbyLoading: MutableState<Boolean>,
    client: ApiClient,
    pickupSuggestions: MutableState<List<AddressSuggestion>>,
    viaSuggestions: MutableState<List<AddressSuggestion>>,
    dropoffSuggestions: MutableState<List<AddressSuggestion>>,
    suggestionsHint: MutableState<String>,
    field: AddressField,
) {
    // This must be written before loadNearby runs, because the coroutine compares addressField
    // against field once the fetch returns; if it were written later, the check would reject the
    // result.
    addressField.value = field
    // Clearing the typing flag lets a reply that arrives before the user types pass the guard;
    // once typing sets it back to true, the nearby list is ignored.
    addressTyping.value = false
    loadNearby(
        tracker,
        scope,
        nearbyLoading,
        client,
        addressTyping,
        addressField,
        pickupSuggestions,
        viaSuggestions,
        dropoffSuggestions,
        suggestionsHint,
        field,
    )
}

private fun readState34(state: MutableState<List<AddressSuggestion>>): List<AddressSuggestion> = state.value

private fun readState37(state: MutableState<List<AddressSuggestion>>): List<AddressSuggestion> = state.value

private fun readState40(state: MutableState<AddressField>): AddressField = state.value

private fun readState43(state: MutableState<Boolean>): Boolean = state.value

private fun writeState44(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Float pairs like this one pass values through unchanged, with no clamping to any range.
 */
private fun readUiScale(state: MutableState<Float>): Float = state.value

private fun writeUiScale(state: MutableState<Float>, value: Float) { state.value = value }

private fun readState49(state: MutableState<Float>): Float = state.value

private fun writeState50(state: MutableState<Float>, value: Float) { state.value = value }

private fun readState52(state: MutableState<Float>): Float = state.value

private fun writeState53(state: MutableState<Float>, value: Float) { state.value = value }

/**
 * Returns the stored Rect as is; any bounds checks are left to the caller.
 */
private fun readState55(state: MutableState<Rect>): Rect = state.value

private fun readState58(state: MutableState<Int>): Int = state.value

private fun writeState59(state: MutableState<Int>, value: Int) { state.value = value }

private fun readState61(state: MutableState<Boolean>): Boolean = state.value

private fun writeState62(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState64(state: MutableState<Boolean>): Boolean = state.value

private fun writeState65(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState67(state: MutableState<String>): String = state.value

/**
 * Public, unlike most helpers here, so code outside this file can read the pricing state.
 */
fun readState70(state: MutableState<RidePricing>): RidePricing = state.value

fun readState73(state: MutableState<Boolean>): Boolean = state.value

private fun writeState74(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readState76(state: MutableState<DiscountBalance>): DiscountBalance = state.value

fun readState79(state: MutableState<Int>): Int = state.value

private fun writeState80(state: MutableState<Int>, value: Int) { state.value = value }

private fun readState82(state: MutableState<Boolean>): Boolean = state.value

/**
 * A public writer, so other files can set this flag directly.
 */
fun writeState83(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns the whole map; a missing key is not resolved here, and callers get null from a plain
 * lookup.
 */
private fun readState85(state: MutableState<Map<String, Int>>): Map<String, Int> = state.value

private fun readState88(state: MutableState<String>): String = state.value

private fun readState91(state: MutableState<Boolean>): Boolean = state.value

fun writeState92(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState94(state: MutableState<Ride>): Ride = state.value

private fun readState97(state: MutableState<List<Ride>>): List<Ride> = state.value

private fun readState100(state: MutableState<List<FavoriteRoute>>): List<FavoriteRoute> = state.value

private fun readState103(state: MutableState<Ride>): Ride = state.value

fun readState106(state: MutableState<Boolean>): Boolean = state.value

private fun writeState107(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState109(state: MutableState<Boolean>): Boolean = state.value

private fun writeState110(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState112(state: MutableState<Boolean>): Boolean = state.value

private fun writeState113(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState115(state: MutableState<String>): String = state.value

private fun readState118(state: MutableState<FavoriteDraft>): FavoriteDraft = state.value

private fun readState121(state: MutableState<Boolean>): Boolean = state.value

private fun writeState122(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState124(state: MutableState<String>): String = state.value

fun readState127(state: MutableState<Boolean>): Boolean = state.value

fun writeState128(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns the current TaxiTab value stored in this state.
 */
private fun readState130(state: MutableState<TaxiTab>): TaxiTab = state.value

private fun readState133(state: MutableState<Boolean>): Boolean = state.value

private fun writeState134(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState136(state: MutableState<Boolean>): Boolean = state.value

private fun writeState137(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState139(state: MutableState<Boolean>): Boolean = state.value

private fun writeState140(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState143(state: MutableState<Boolean>): Boolean = state.value

private fun writeState144(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState148(state: MutableState<Boolean>): Boolean = state.value

private fun writeState149(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState151(state: MutableState<Boolean>): Boolean = state.value

private fun writeState152(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState154(state: MutableState<Int>): Int = state.value

private fun writeState155(state: MutableState<Int>, value: Int) { state.value = value }

private fun readState157(state: MutableState<String>): String = state.value

private fun readState160(state: MutableState<Boolean>): Boolean = state.value

private fun writeState161(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState163(state: MutableState<String>): String = state.value

private fun readState166(state: MutableState<String>): String = state.value

fun readState169(state: MutableState<Boolean>): Boolean = state.value

private fun writeState170(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState173(state: MutableState<String>): String = state.value

fun readState176(state: MutableState<Boolean>): Boolean = state.value

private fun writeState177(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState179(state: MutableState<Int>): Int = state.value

private fun writeState180(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * Public read of the VoiceTarget state, readable from outside this file.
 */
fun readState182(state: MutableState<VoiceTarget>): VoiceTarget = state.value

private fun readState187(state: MutableState<String>): String = state.value

private fun readState190(state: MutableState<Boolean>): Boolean = state.value

private fun writeState191(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readState193(state: MutableState<String>): String = state.value

private fun readState196(state: MutableState<String>): String = state.value

private fun readState199(state: MutableState<Ride>): Ride = state.value

private fun readState202(state: MutableState<Boolean>): Boolean = state.value

private fun writeState203(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns the NearbySupply value stored in this state.
 */
private fun readState205(state: MutableState<NearbySupply>): NearbySupply = state.value

/*
 * Helpers for the passenger home screen, each writing directly into the screen's Compose
 * MutableState holders. openMapPick chooses a start coordinate and opens the map picker by setting
 * pendingPoint and mapPickField. applyMapPick writes the picked point into the chosen field and
 * clears those same holders, so it closes what openMapPick opened. The two favourite openers fill
 * favoriteDraft and favoriteTitle and show the dialog, and saveFavorite sends a draft on the IO
 * dispatcher and then reloads the favourites list.
 */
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
            withContext(Dispatchers.IO) { rememberMapPick(client, label, lat, lng) }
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
                saveFavoriteRoute(client, title, draft, vehicleClass, tracker, pickupAuto)
            }
            // After saving, the whole list is fetched again with getFavorites rather than updated
            // locally.
            favorites.value = withContext(Dispatchers.IO) {
                refreshFavorites(client)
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
            pickup = pickupText.value,
            dropoff = dropoffText.value,
            pickupPoint = pickupPoint.value,
            dropoffPoint = dropoffPoint.value,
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
        pickup = ride.pickupAddress,
        dropoff = ride.dropoffAddress ?: "",
        pickupNote = ride.pickupNote,
        entrance = ride.entrance,
        pickupPoint = ride.pickupLat?.let { lat -> ride.pickupLng?.let { lng -> lat to lng } },
        dropoffPoint = ride.dropoffLat?.let { lat -> ride.dropoffLng?.let { lng -> lat to lng } },
    )
    // Unlike the current route, the title is cut at 20 characters with no ellipsis.
    favoriteTitle.value = ride.pickupAddress.take(20)
    showFavoriteDialog.value = true
}

/*
 * Helpers for the home screen that change only the Compose state holders passed to them.
 * repeatRide works synchronously: it copies a past ride's route into the order draft and clears
 * other input modes. cancelRide and togglePreferredDriver follow one pattern. Each sets a busy
 * flag, launches on the given scope, runs the API call on the IO dispatcher, writes results back
 * in the scope's context and clears the flag in finally. An ApiException shows its own message;
 * any other exception shows one fixed connection-loss text.
 */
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
internal fun cancelRide(
    scope: CoroutineScope,
    cancelling: MutableState<Boolean>,
    api: ApiClient,
    currentRide: MutableState<Ride?>,
    history: MutableState<List<Ride>>,
    favorites: MutableState<List<FavoriteRoute>>,
    discount: MutableState<DiscountBalance>,
    errorText: MutableState<String?>,
    ride: Ride,
) {
    // The flag is set before launch so the UI sees the busy state at once, and finally resets it
    // on success and on every failure.
    cancelling.value = true
    scope.launch {
        try {
            val cancelled = withContext(Dispatchers.IO) { cancelRideRequest(api, ride) }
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
    history: MutableState<List<Ride>>,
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
            val refreshed = runCatching { withContext(Dispatchers.IO) { fetchHistory(api) } }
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

/*
 * Handles the back button and passes actions on to other helpers, using Compose state holders that
 * the caller owns and that each function changes in place. handleBackPress looks at these holders
 * in a fixed priority order and resets only the first one that is active. The other functions are
 * thin wrappers: some forward their arguments unchanged to togglePreferredDriver, exitApp or
 * applyMapPick, and one records a rating in a map of ratings.
 */
/**
 * Системная кнопка «назад»: закрывает самый верхний открытый слой,
 * потом останавливает голосовой ввод, потом возвращает на вкладку «Поездки»,
 * и только после этого спрашивает о выходе из приложения.
 */
internal fun handleBackPress(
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

internal fun onPreferredDriverClick(
    scope: CoroutineScope,
    viewRide: MutableState<Ride?>,
    toggling: MutableState<Boolean>,
    client: ApiClient,
    receiptPreferred: MutableState<Boolean>,
    history: MutableState<List<Ride>>,
    errorMessage: MutableState<String?>,
) {
    // Passes all seven arguments through in the same order.
    togglePreferredDriver(scope, viewRide, toggling, client, receiptPreferred, history, errorMessage)
}

// Подтверждение выхода: закрываем диалог и выходим из приложения.
private fun confirmExit(context: Context, showExitConfirm: MutableState<Boolean>) {
    showExitConfirm.value = false
    context.exitApp()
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
internal fun onMapPicked(
    field: AddressField,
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
    lat: Double,
    lng: Double,
    label: String,
) {
    // field moves from the first parameter to just before lat, and the argument order must match
    // applyMapPick.
    applyMapPick(
        scope, pickupText, pickupPoint, pickupAuto, pickupSuggestions, viaText, viaPoint, viaSuggestions, dropoffText, dropoffPoint, dropoffSuggestions,
        client, mapPickField, pendingPoint, editingField, mapPickMode, pendingQuery, field, lat, lng, label,
    )
}

/*
 * Private home-screen helpers that write their results into Compose MutableState holders passed in
 * by the caller, so the UI recomposes when those values change. Network calls run on
 * Dispatchers.IO inside coroutines launched on the caller's scope, and results are assigned after
 * withContext returns. refresh and refreshName pull data from ApiClient. logout stops sound and
 * ends the remote session before calling onLogout, and pickAddress fills one of three address
 * fields and closes the search.
 */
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
            currentRide.value = withContext(Dispatchers.IO) { refreshCurrentRide(client) }
            rideHistory.value = withContext(Dispatchers.IO) { refreshHistory(client) }
            favoriteRoutes.value = withContext(Dispatchers.IO) { refreshFavorites(client) }
            // a failed balance request keeps the previous balance
            discountBalance.value = runCatching {
                withContext(Dispatchers.IO) { fetchDiscountBalance(client) }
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
            withContext(Dispatchers.IO) { refreshCurrentUser(client) }
        }.getOrNull()?.displayName

        if (!name.isNullOrBlank()) displayName.value = name
    }
}

private fun logout(scope: CoroutineScope, onLogout: () -> Unit, client: ApiClient) {
    // Runs before the coroutine starts, so sound stops while the remote logout is still pending.
    SoundNotifier.shutdown()
    scope.launch {
        withContext(Dispatchers.IO) { requestLogout(client) }
        // Called only after requestLogout returns.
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
        withContext(Dispatchers.IO) { rememberSuggestion(client, suggestion) }
    }
    activeField.value = null
    searchVisible.value = false
    searchQuery.value = null
}

/*
 * Places taxi orders from Compose state holders: each function turns on the loading flag, clears
 * the error and launches a coroutine that runs the network call on the IO dispatcher. A successful
 * result goes into currentRide and the tab switches to ORDERS. An ApiException shows its own
 * message, and any other exception shows a fixed connection-lost message. The finally block always
 * clears loading.
 */
// Places a new order from the form fields; on success switches to the orders tab and reloads data.
internal fun submitOrder(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ApiClient,
    selectedClass: String,
    deviceLocation: LocationTracker,
    pickup: MutableState<String>,
    isOpenEnded: MutableState<Boolean>,
    dropoff: MutableState<String>,
    comment: MutableState<String>,
    pickupPoint: MutableState<Pair<Double, Double>?>,
    dropoffPoint: MutableState<Pair<Double, Double>?>,
    pickupUsedLocation: MutableState<Boolean>,
    selectedDiscount: MutableState<Int>,
    viaAddress: MutableState<String>,
    viaPoint: MutableState<Pair<Double, Double>?>,
    currentRide: MutableState<Ride?>,
    tab: MutableState<TaxiTab>,
    history: MutableState<List<Ride>>,
    favorites: MutableState<List<FavoriteRoute>>,
    discountBalance: MutableState<DiscountBalance>,
) {
    // Loading is set and the error cleared before the launch, so the UI changes at once, even
    // before the coroutine starts.
    loading.value = true
    error.value = null
    scope.launch {
        try {
            // createRide reads the form states off the main thread, and currentRide changes only
            // if it returns without throwing.
            currentRide.value = withContext(Dispatchers.IO) {
                submitOrderRide(api, selectedClass, deviceLocation, pickup, isOpenEnded, dropoff, comment, pickupPoint, dropoffPoint, pickupUsedLocation, selectedDiscount, viaAddress, viaPoint)
            }
            // The chosen discount is reset only after a successful order, so a failed attempt
            // keeps it for a retry.
            selectedDiscount.value = 0
            tab.value = TaxiTab.ORDERS
            // The refresh runs only after the new ride is stored and the tab switched.
            refresh(scope, api, currentRide, history, favorites, discountBalance, error)
        } catch (e: ApiException) {
            // This clause comes before the generic Exception one, so API errors show their own
            // message.
            error.value = e.message
        } catch (e: Exception) {
            error.value = "Связь пропала — данные обновятся автоматически, когда она вернётся"
        } finally {
            loading.value = false
        }
    }
}

// Re-orders a saved favorite route with the given discount and refreshes the discount balance.
private fun orderFavorite(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    api: ApiClient,
    currentRide: MutableState<Ride?>,
    favoriteDiscount: MutableState<Map<String, Int>>,
    discountBalance: MutableState<DiscountBalance>,
    tab: MutableState<TaxiTab>,
    favorite: FavoriteRoute,
    discount: Int,
) {
    loading.value = true
    error.value = null
    scope.launch {
        try {
            currentRide.value = withContext(Dispatchers.IO) { requestFavoriteOrder(api, favorite, discount) }
            // The favorite's entry is removed from the per-favorite discount map only after the
            // order succeeds.
            favoriteDiscount.value -= favorite.id
            // Keep the previous balance if it cannot be reloaded
            discountBalance.value = runCatching {
                // A failed balance reload does not fail the order: runCatching swallows it.
                withContext(Dispatchers.IO) { fetchDiscountBalance(api) }
            }.getOrDefault(discountBalance.value)
            tab.value = TaxiTab.ORDERS
            // The sound plays only after the order and tab switch succeed.
            SoundNotifier.notifyEvent(context, 300L)
            error.value = null
        } catch (e: ApiException) {
            error.value = e.message
        } catch (e: Exception) {
            error.value = "Связь пропала — данные обновятся автоматически, когда она вернётся"
        } finally {
            loading.value = false
        }
    }
}

/**
 * Главный экран пассажира: держит состояние, которое принимают помощники выше, и раскладывает
 * вкладки (заказ, избранное, история, профиль) и поверх них — выбор точки на карте, карту и чат
 * поездки, чек и офлайн-карты.
 */
@Composable
fun HomeScreen(client: ApiClient, session: SessionStore, tracker: LocationTracker, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val vehicleClass = "econom"
    val tab = remember { mutableStateOf(TaxiTab.ORDERS) }
    val pickupText = remember { mutableStateOf("") }
    val viaText = remember { mutableStateOf("") }
    val dropoffText = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val pickupPoint = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val viaPoint = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val dropoffPoint = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val pickupAuto = remember { mutableStateOf(false) }
    val gpsFillToken = remember { mutableStateOf(0) }
    val pickupResolving = remember { mutableStateOf(false) }
    val addressField = remember { mutableStateOf(AddressField.PICKUP) }
    val addressTyping = remember { mutableStateOf(false) }
    val nearbyLoading = remember { mutableStateOf(false) }
    val pickupSuggestions = remember { mutableStateOf<List<AddressSuggestion>>(emptyList()) }
    val viaSuggestions = remember { mutableStateOf<List<AddressSuggestion>>(emptyList()) }
    val dropoffSuggestions = remember { mutableStateOf<List<AddressSuggestion>>(emptyList()) }
    val suggestionsHint = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val editingField = remember { mutableStateOf<AddressField?>(null) }
    val mapPickMode = remember { mutableStateOf(false) }
    val pendingQuery = remember { mutableStateOf<String?>(null) }
    val pendingPoint = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val mapPickField = remember { mutableStateOf<AddressField?>(null) }
    val addressSearching = remember { mutableStateOf(false) }
    val addressSearchError = remember { mutableStateOf<String?>(null) }
    val openEnded = remember { mutableStateOf(false) }
    val quoting = remember { mutableStateOf(false) }
    val quote = remember { mutableStateOf<RidePricing?>(null) }
    val selectedDiscount = remember { mutableStateOf(0) }
    val discountDialogVisible = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val currentRide = remember { mutableStateOf<Ride?>(null) }
    val chatSummary = remember { mutableStateOf<RideChatSummary?>(null) }
    val nearbyDrivers = remember { mutableStateOf(NearbySupply(0, null)) }
    val history = remember { mutableStateOf<List<Ride>>(emptyList()) }
    val favorites = remember { mutableStateOf<List<FavoriteRoute>>(emptyList()) }
    val discountBalance = remember { mutableStateOf(DiscountBalance(0, 20, 10)) }
    val applyingDiscount = remember { mutableStateOf(false) }
    val favoriteDraft = remember { mutableStateOf<FavoriteDraft?>(null) }
    val favoriteTitle = remember { mutableStateOf("") }
    val showFavoriteDialog = remember { mutableStateOf(false) }
    val savingFavorite = remember { mutableStateOf(false) }
    val favoriteDiscount = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val displayName = remember { mutableStateOf(session.displayName) }
    val cancelling = remember { mutableStateOf(false) }
    val toggling = remember { mutableStateOf(false) }
    val receiptPreferred = remember { mutableStateOf(false) }
    val viewRide = remember { mutableStateOf<Ride?>(null) }
    val ratingRideId = remember { mutableStateOf<String?>(null) }
    val rideRatings = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val showRideMap = remember { mutableStateOf(false) }
    val chatRideId = remember { mutableStateOf<String?>(null) }
    val showOfflineMap = remember { mutableStateOf(false) }
    val showExitConfirm = remember { mutableStateOf(false) }
    val uiScale = remember { mutableStateOf(1f) }
    val voiceField = remember { mutableStateOf<VoiceTarget?>(null) }
    // Режимы, которые сбрасывает повтор поездки, и слои, которые закрывает «назад».
    val modes = remember { List(4) { mutableStateOf(false) } }
    val callTaxiPhone = remember { mutableStateOf<String?>(null) }
    val layers = remember { List(8) { mutableStateOf(false) } }

    val texts = mapOf(AddressField.PICKUP to pickupText, AddressField.VIA to viaText, AddressField.DROPOFF to dropoffText)
    val points = mapOf(AddressField.PICKUP to pickupPoint, AddressField.VIA to viaPoint, AddressField.DROPOFF to dropoffPoint)
    val suggestions = mapOf(AddressField.PICKUP to pickupSuggestions, AddressField.VIA to viaSuggestions, AddressField.DROPOFF to dropoffSuggestions)
    val voice = rememberVoiceInput { text ->
        val field = when (voiceField.value) {
            VoiceTarget.PICKUP -> AddressField.PICKUP
            VoiceTarget.VIA -> AddressField.VIA
            else -> AddressField.DROPOFF
        }
        texts.getValue(field).value = text
        points.getValue(field).value = null
        if (field == AddressField.PICKUP) pickupAuto.value = false
        addressField.value = field
        addressTyping.value = true
        editingField.value = field
        voiceField.value = null
    }

    LaunchedEffect(Unit) {
        refresh(scope, client, currentRide, history, favorites, discountBalance, errorMessage)
        refreshName(scope, client, displayName)
        while (true) {
            delay(5_000)
            val was = currentRide.value
            currentRide.value = runCatching { withContext(Dispatchers.IO) { fetchCurrentRide(client) } }.getOrDefault(was)
            currentRide.value?.let { active ->
                chatSummary.value = runCatching { withContext(Dispatchers.IO) { fetchRideChatSummary(client, active) } }.getOrNull()
                val here = tracker.latest
                if (active.status == "searching_driver" && here != null) {
                    nearbyDrivers.value = runCatching { withContext(Dispatchers.IO) { fetchNearbyDrivers(client, here) } }.getOrDefault(nearbyDrivers.value)
                }
            }
            // Поездка закончилась — показываем чек и обновляем историю и скидку.
            val now = currentRide.value
            if (was != null && was.status != "completed" && (now == null || now.status == "completed")) {
                history.value = withContext(Dispatchers.IO) { fetchHistory(client) }
                viewRide.value = now?.takeIf { it.status == "completed" } ?: history.value.firstOrNull { it.id == was.id && it.status == "completed" }
                receiptPreferred.value = viewRide.value?.driverPreferred ?: false
                runCatching { withContext(Dispatchers.IO) { refreshDiscountBalance(client) } }.getOrNull()?.let { discountBalance.value = it }
            }
        }
    }
    LaunchedEffect(gpsFillToken.value) {
        if (gpsFillToken.value == 0) return@LaunchedEffect
        val latest = tracker.latest
        if (latest == null) {
            errorMessage.value = "Включите геолокацию — по ней карта откроется рядом с вами"
            return@LaunchedEffect
        }
        pickupResolving.value = true
        val label = runCatching { withContext(Dispatchers.IO) { locationLabel(client, latest) } }.getOrNull()
        if (!label.isNullOrBlank()) pickupText.value = label
        pickupPoint.value = latest.latitude to latest.longitude
        pickupResolving.value = false
    }
    LaunchedEffect(viewRide.value?.id) {
        val shown = viewRide.value ?: return@LaunchedEffect
        val before = receiptPreferred.value
        val preferred = runCatching { withContext(Dispatchers.IO) { isPreferredDriver(client, shown) } }.getOrNull()
        // A toggle made while the answer was on its way wins over it.
        if (preferred != null && !toggling.value && receiptPreferred.value == before) receiptPreferred.value = preferred
    }
    val searchField = editingField.value
    val searchText = searchField?.let { texts.getValue(it).value }.orEmpty()
    LaunchedEffect(searchField, searchText) {
        if (searchField == null || !addressTyping.value || searchText.trim().length < 3) return@LaunchedEffect
        delay(300)
        addressSearching.value = true
        val found = runCatching { withContext(Dispatchers.IO) { searchAddressSuggestions(client, searchText, tracker.latest) } }
        addressSearching.value = false
        addressSearchError.value = found.exceptionOrNull()?.message
        suggestions.getValue(searchField).value = found.getOrDefault(emptyList())
        suggestionsHint.value = ""
    }
    LaunchedEffect(pickupText.value, viaText.value, dropoffText.value, pickupPoint.value, dropoffPoint.value, openEnded.value, selectedDiscount.value) {
        if (pickupText.value.trim().length < 3 || (!openEnded.value && dropoffText.value.trim().length < 3)) {
            quote.value = null
            return@LaunchedEffect
        }
        delay(400)
        quoting.value = true
        try {
            quote.value = withContext(Dispatchers.IO) {
                runCatching {
                    quoteRide(client, vehicleClass, tracker, pickupText, if (openEnded.value) mutableStateOf("") else dropoffText,
                        pickupPoint, dropoffPoint, pickupAuto, viaText, viaPoint, selectedDiscount)
                }.getOrNull()
            }
        } finally {
            quoting.value = false
        }
    }

    BackHandler {
        when {
            chatRideId.value != null -> chatRideId.value = null
            showRideMap.value -> showRideMap.value = false
            else -> BackPressAction(
                client, voice, viewRide, mapPickField, pendingPoint, layers[0], layers[1], layers[2], ratingRideId,
                layers[3], layers[4], layers[5], layers[6], layers[7], editingField, addressSearching, addressSearchError,
                tab, showExitConfirm,
            )()
        }
    }

    val ride = currentRide.value
    val pickField = mapPickField.value
    val pickStart = pendingPoint.value
    val receipt = viewRide.value
    val chatId = chatRideId.value
    when {
        chatId != null -> RideChatScreen(client, chatId, ride?.driverName ?: "Водитель", onClose = { chatRideId.value = null })
        pickField != null && pickStart != null -> PickOnMapScreen(
            title = if (pickField == AddressField.PICKUP) "Откуда" else if (pickField == AddressField.VIA) "Через" else "Куда",
            initialLat = pickStart.first,
            initialLng = pickStart.second,
            api = client,
            onConfirm = MapPickConfirmAction(
                pickField, scope, pickupText, pickupPoint, pickupAuto, pickupSuggestions, viaText, viaPoint, viaSuggestions,
                dropoffText, dropoffPoint, dropoffSuggestions, client, mapPickField, pendingPoint, editingField, mapPickMode, pendingQuery,
            ),
            onClose = { mapPickField.value = null; pendingPoint.value = null },
        )
        receipt != null -> RideReceiptScreen(
            receipt, receiptPreferred.value, toggling.value,
            onTogglePreferred = PreferredDriverToggleAction(scope, viewRide, toggling, client, receiptPreferred, history, errorMessage),
            onClose = {
                if (receipt.id !in rideRatings.value) ratingRideId.value = receipt.id
                viewRide.value = null
            },
        )
        showRideMap.value && ride != null -> RideMapScreen(
            ride, client, follow = true, onClose = { showRideMap.value = false }, chatEnabled = true, onChat = { chatRideId.value = ride.id },
        )
        else -> Column(Modifier.fillMaxSize().background(taxiBackground)) {
            TabRow(selectedTabIndex = tab.value.ordinal, containerColor = taxiSurface, contentColor = taxiYellow) {
                for (item in TaxiTab.entries) {
                    Tab(selected = tab.value == item, onClick = { tab.value = item }, text = { Text(item.title) })
                }
            }
            if (tab.value == TaxiTab.PROFILE) {
                ProfileScreen(
                    name = displayName.value.orEmpty(),
                    phone = session.lastPhone.orEmpty(),
                    discountPercent = discountBalance.value.percent,
                    scale = readUiScale(uiScale),
                    onScaleChange = { writeUiScale(uiScale, it) },
                    onOpenOfflineMap = { showOfflineMap.value = true },
                    onShareApp = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name))
                        runCatching { context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    },
                    onBack = { tab.value = TaxiTab.ORDERS },
                    onLogout = { logout(scope, onLogout, client) },
                )
            } else Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                errorMessage.value?.let { Text(it, color = TaxiDanger, style = MaterialTheme.typography.bodyMedium) }
                when (tab.value) {
                    TaxiTab.ORDERS -> if (ride != null && ride.status != "completed" && ride.status != "cancelled") {
                        ActiveRideScreen(
                            ride, onOpenMap = { showRideMap.value = true }, balance = discountBalance.value, applying = applyingDiscount.value,
                            onApply = { percent ->
                                applyingDiscount.value = true
                                scope.launch { applyDiscount(context, client, ride, percent, currentRide, discountBalance, errorMessage, applyingDiscount) }
                            },
                            onChat = { chatRideId.value = ride.id },
                            unread = chatSummary.value?.unreadCount ?: 0,
                            chatMessage = chatSummary.value?.lastMessage?.body,
                            chatHighlighted = (chatSummary.value?.unreadCount ?: 0) > 0,
                        )
                        val supply = nearbyDrivers.value
                        if (ride.status == "searching_driver" && supply.drivers > 0) {
                            Text("Машин рядом: ${supply.drivers}" + (supply.nearestM?.let { ", ближайшая в $it м" } ?: ""), color = taxiMuted)
                        }
                        CancelRideButton(scope, client, ride, cancelling, currentRide, history, favorites, discountBalance, errorMessage)(this)
                    } else {
                        for (field in AddressField.entries) {
                            if (field == AddressField.VIA && openEnded.value) continue
                            val text = texts.getValue(field)
                            TaxiField(
                                value = text.value,
                                onValueChange = {
                                    text.value = it
                                    points.getValue(field).value = null
                                    if (field == AddressField.PICKUP) pickupAuto.value = false
                                    addressTyping.value = true
                                    editingField.value = field
                                },
                                modifier = Modifier.onFocusChanged {
                                    if (it.isFocused) focusAddress(
                                        addressField, addressTyping, tracker, scope, nearbyLoading, client,
                                        pickupSuggestions, viaSuggestions, dropoffSuggestions, suggestionsHint, field,
                                    )
                                },
                                label = if (field == AddressField.PICKUP) "Откуда" else if (field == AddressField.VIA) "Через" else "Куда",
                                trailingIcon = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        if (field == AddressField.PICKUP) {
                                            PickupFieldRow(voice, pickupResolving.value, pickupAuto, gpsFillToken, voiceField)
                                        } else {
                                            VoiceMicButton(voice, onClick = {
                                                voiceField.value = if (field == AddressField.VIA) VoiceTarget.VIA else VoiceTarget.DROPOFF
                                            })
                                        }
                                        IconButton(onClick = {
                                            openMapPick(
                                                tracker, focusManager, client, pickupPoint, viaPoint, dropoffPoint, errorMessage,
                                                editingField, mapPickMode, pendingQuery, pendingPoint, mapPickField, field,
                                            )
                                        }) { Icon(Icons.Filled.Place, contentDescription = "Выбрать на карте", tint = taxiYellow) }
                                    }
                                },
                            )
                            if (addressField.value == field || editingField.value == field) {
                                if (suggestionsHint.value.isNotEmpty()) Text(suggestionsHint.value, color = taxiMuted)
                                for (suggestion in suggestions.getValue(field).value) {
                                    Text(
                                        suggestion.label,
                                        Modifier.fillMaxWidth().clickable {
                                            pickAddress(
                                                scope, pickupText, pickupPoint, pickupAuto, pickupSuggestions, viaText, viaPoint, viaSuggestions,
                                                dropoffText, dropoffPoint, dropoffSuggestions, client, editingField, mapPickMode, pendingQuery,
                                                field, suggestion,
                                            )
                                            focusManager.clearFocus()
                                        }.padding(vertical = 8.dp),
                                        color = Color.White,
                                    )
                                }
                            }
                        }
                        VoiceInputStatus(voice, visible = voiceField.value != null)
                        TextButton(onClick = { openEnded.value = !openEnded.value }) {
                            Text(if (openEnded.value) "Указать адрес назначения" else "Без адреса назначения (по таксометру)", color = taxiGreen)
                        }
                        TaxiCard {
                            Column(Modifier.padding(18.dp)) {
                                TaxiCardContent(
                                    openEnded, quoting, quote, pickupText, dropoffText, pickupPoint, dropoffPoint,
                                    favoriteDraft, favoriteTitle, showFavoriteDialog,
                                )(this)
                            }
                        }
                        Column(
                            content = actionDockContent(
                                quote.value, scope, client, tracker, quoting, openEnded, discountBalance, selectedDiscount,
                                discountDialogVisible, loading, errorMessage, vehicleClass, pickupText, dropoffText, comment,
                                pickupPoint, dropoffPoint, pickupAuto, viaText, viaPoint, currentRide, tab, history, favorites,
                            ),
                        )
                    }
                    TaxiTab.FAVORITES -> {
                        if (favorites.value.isEmpty()) Text("Избранных маршрутов пока нет", color = taxiMuted)
                        for (favorite in favorites.value) TaxiCard {
                            Column(Modifier.padding(16.dp)) {
                                Text(favorite.title, color = Color.White, fontWeight = FontWeight.Bold)
                                Text("${favorite.pickupAddress} → ${favorite.dropoffAddress}", color = taxiMuted)
                                Row {
                                    TextButton(onClick = {
                                        orderFavorite(
                                            scope, loading, errorMessage, context, client, currentRide, favoriteDiscount, discountBalance, tab,
                                            favorite, favoriteDiscount.value[favorite.id] ?: 0,
                                        )
                                    }) { Text("Заказать", color = taxiGreen) }
                                    TextButton(onClick = {
                                        loading.value = true
                                        scope.launch { removeFavorite(client, favorite, favorites, errorMessage, loading) }
                                    }) { Text("Удалить", color = TaxiDanger) }
                                }
                            }
                        }
                    }
                    TaxiTab.HISTORY -> {
                        if (history.value.isEmpty()) Text("Поездок пока нет", color = taxiMuted)
                        for (past in history.value) TaxiCard(Modifier.clickable {
                            receiptPreferred.value = past.driverPreferred
                            viewRide.value = past
                        }) {
                            Column(Modifier.padding(16.dp)) {
                                Text("${past.pickupAddress} → ${past.dropoffLabel}", color = Color.White)
                                Row {
                                    TextButton(onClick = {
                                        repeatRide(
                                            pickupText, dropoffText, viaText, pickupPoint, viaPoint, dropoffPoint,
                                            modes[0], modes[1], editingField, modes[2], callTaxiPhone, tab, past,
                                        )
                                    }) { Text("Повторить", color = taxiGreen) }
                                    TextButton(onClick = { openSaveHistoryFavorite(favoriteDraft, favoriteTitle, showFavoriteDialog, past) }) {
                                        Text("В избранное", color = taxiGreen)
                                    }
                                }
                            }
                        }
                    }
                    TaxiTab.PROFILE -> Unit
                }
            }
        }
    }

    val draft = favoriteDraft.value
    if (showFavoriteDialog.value && draft != null) {
        AlertDialog(
            onDismissRequest = { showFavoriteDialog.value = false },
            title = { Text("Сохранить в избранное") },
            text = { TaxiField(favoriteTitle.value, { favoriteTitle.value = it }, label = "Название") },
            confirmButton = {
                TextButton(onClick = {
                    showFavoriteDialog.value = false
                    saveFavorite(scope, savingFavorite, context, client, vehicleClass, tracker, pickupAuto, favorites, errorMessage, draft, favoriteTitle.value)
                }) { Text("Сохранить") }
            },
        )
    }
    ratingRideId.value?.let { rideId ->
        AlertDialog(
            onDismissRequest = { ratingRideId.value = null },
            title = { Text("Оцените поездку") },
            confirmButton = { Row { for (stars in 1..5) TextButton(onClick = { rateRide(rideId, rideRatings, ratingRideId, stars) }) { Text("$stars") } } },
        )
    }
    if (discountDialogVisible.value) {
        DiscountDialog(
            discountBalance.value, 0,
            onConfirm = { percent -> selectedDiscount.value = percent; discountDialogVisible.value = false },
            onDismiss = { discountDialogVisible.value = false },
        )
    }
    if (showOfflineMap.value) OfflineMapDialog(tracker) { showOfflineMap.value = false }
    if (showExitConfirm.value) ExitAppDialog(onExit = { confirmExit(context, showExitConfirm) }, onStay = { showExitConfirm.value = false })
}
