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
import ru.landetra.passenger.data.AddressField
import ru.landetra.passenger.data.AddressSuggestion
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.DiscountBalance
import ru.landetra.passenger.data.FavoriteDraft
import ru.landetra.passenger.data.FavoriteRoute
import ru.landetra.passenger.data.LocationTracker
import ru.landetra.passenger.data.NearbySupply
import ru.landetra.passenger.data.Ride
import ru.landetra.passenger.data.RidePricing
import ru.landetra.passenger.data.VoiceTarget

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
        val list = withContext(Dispatchers.IO) { client.findNearbySuppliers(latest) }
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
private fun readState46(state: MutableState<Float>): Float = state.value

private fun writeState47(state: MutableState<Float>, value: Float) { state.value = value }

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
