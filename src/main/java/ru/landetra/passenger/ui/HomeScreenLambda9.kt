/*
 * Holds a CoroutineScope, an ApiClient and five MutableState holders in one object that implements
 * Function0, usable as a no-argument callback.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient

class HomeScreenLambda9(
    val scope: CoroutineScope,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val client: ApiClient,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>
) : Function0<Unit> {
    override fun invoke() {
        onPreferredDriverClick(scope, state1, state2, client, state4, state5, state6)
    }
}
