/*
 * Bundles an ApiClient, a VoiceInputController and seventeen MutableState holders into one object
 * that implements Function0, so it can be passed wherever a no-argument callback returning Unit is
 * expected.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import ru.landetra.passenger.data.AddressField
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride

/**
 * Each state is star-projected, so its value can be read here only as Any? without a cast.
 */
class HomeScreenLambda2(
    val client: ApiClient,
    val controller: VoiceInputController,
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
    val state12: MutableState<*>,
    val state13: MutableState<*>,
    val state14: MutableState<*>,
    val state15: MutableState<*>,
    val state16: MutableState<*>,
    val state17: MutableState<*>,
    val state18: MutableState<*>
) : Function0<Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        handleBackPress(
            client, controller,
            state2 as MutableState<Ride?>,
            state3 as MutableState<AddressField?>,
            state4 as MutableState<Pair<Double, Double>?>,
            state5 as MutableState<Boolean>, state6 as MutableState<Boolean>, state7 as MutableState<Boolean>,
            state8 as MutableState<String?>,
            state9 as MutableState<Boolean>, state10 as MutableState<Boolean>, state11 as MutableState<Boolean>,
            state12 as MutableState<Boolean>, state13 as MutableState<Boolean>,
            state14 as MutableState<AddressField?>,
            state15 as MutableState<Boolean>,
            state16 as MutableState<String?>,
            state17 as MutableState<TaxiTab>,
            state18 as MutableState<Boolean>,
        )
    }
}
