/*
 * Builds a collector for (loaded, failed count) pairs that sets the unavailable flag and reports a
 * fixed error message.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// While no tile is loaded, reports the map as unavailable after six or more failed loads.
internal fun tilesUnavailableCollector(
    tilesUnavailable: MutableState<Boolean>,
    errorHandler: State<(String?) -> Unit>,
): FlowCollector<Pair<Int, Int>> = FlowCollector { (loaded, failedCount) ->
    if (loaded > 0) return@FlowCollector
    // With 0 loaded, 5 failures set false and 6 set true; once anything loads, the flag is left as
    // it is.
    tilesUnavailable.value = failedCount >= 6
    // The message is sent on every qualifying emission, not just the first.
    if (tilesUnavailable.value) {
        errorHandler.value("Тайлы карты недоступны. Проверьте интернет.")
    }
}
