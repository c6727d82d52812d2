/*
 * Captures an AddressField, a CoroutineScope, an ApiClient and fifteen MutableState holders in one
 * object that implements Function3, so it can serve as a callback taking two nullable Doubles and
 * a String.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.AddressField
import ru.landetra.passenger.data.ApiClient

class HomeScreenLambda4(
    val field: AddressField,
    val scope: CoroutineScope,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val state11: MutableState<*>,
    val client: ApiClient,
    val state13: MutableState<*>,
    val state14: MutableState<*>,
    val state15: MutableState<*>,
    val state16: MutableState<*>,
    val state17: MutableState<*>
) : Function3<Double?, Double?, String, Unit> {
    /**
     * Both Double parameters are nullable, so a caller may invoke this with the String alone and
     * no coordinates.
     */
    override fun invoke(p1: Double?, p2: Double?, p3: String) {
        onMapPicked(
            field, scope, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11,
            client, state13, state14, state15, state16, state17, p1 ?: return, p2 ?: return, p3,
        )
    }
}
