/*
 * The receipt's preferred-driver toggle for the home screen: a no-argument callback that runs
 * onPreferredDriverClick with the scope, ApiClient and state holders it was built with.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride

class PreferredDriverToggleAction(
    val scope: CoroutineScope,
    val viewRide: MutableState<Ride?>,
    val toggling: MutableState<Boolean>,
    val client: ApiClient,
    val receiptPreferred: MutableState<Boolean>,
    val history: MutableState<List<Ride>>,
    val errorMessage: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        onPreferredDriverClick(scope, viewRide, toggling, client, receiptPreferred, history, errorMessage)
    }
}
