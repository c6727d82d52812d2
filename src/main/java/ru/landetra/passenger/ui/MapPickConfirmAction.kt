/*
 * The map picker's confirm action for the home screen: a callback taking the picked latitude,
 * longitude and label that runs onMapPicked for the field the map was opened for, with the scope,
 * ApiClient and state holders it was built with.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.AddressField
import ru.landetra.passenger.data.AddressSuggestion
import ru.landetra.passenger.data.ApiClient

class MapPickConfirmAction(
    val field: AddressField,
    val scope: CoroutineScope,
    val pickupText: MutableState<String>,
    val pickupPoint: MutableState<Pair<Double, Double>?>,
    val pickupAuto: MutableState<Boolean>,
    val pickupSuggestions: MutableState<List<AddressSuggestion>>,
    val viaText: MutableState<String>,
    val viaPoint: MutableState<Pair<Double, Double>?>,
    val viaSuggestions: MutableState<List<AddressSuggestion>>,
    val dropoffText: MutableState<String>,
    val dropoffPoint: MutableState<Pair<Double, Double>?>,
    val dropoffSuggestions: MutableState<List<AddressSuggestion>>,
    val client: ApiClient,
    val mapPickField: MutableState<AddressField?>,
    val pendingPoint: MutableState<Pair<Double, Double>?>,
    val editingField: MutableState<AddressField?>,
    val mapPickMode: MutableState<Boolean>,
    val pendingQuery: MutableState<String?>
) : Function3<Double?, Double?, String, Unit> {
    /**
     * Both Double parameters are nullable, so a caller may invoke this with the String alone and
     * no coordinates.
     */
    override fun invoke(lat: Double?, lng: Double?, label: String) {
        onMapPicked(
            field, scope, pickupText, pickupPoint, pickupAuto, pickupSuggestions, viaText, viaPoint, viaSuggestions, dropoffText, dropoffPoint, dropoffSuggestions,
            client, mapPickField, pendingPoint, editingField, mapPickMode, pendingQuery, lat ?: return, lng ?: return, label,
        )
    }
}
