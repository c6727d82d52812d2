/*
 * Composable list item whose invoke reads the two paging flags and draws a HistoryRow, wiring its
 * load action to loadMore with the raw state holders.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

// List item at the top of the chat that loads older messages.
internal class RideChatHistoryItem(
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val messages: MutableState<List<RideChatMessage>>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val rideId: String,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading through the delegate subscribes this item to the state, so the row recomposes
        // when loading starts or ends.
        val loadingMoreValue by loadingMore
        val hasMoreValue by hasMore
        // onHistoryClick gets the MutableState objects, not the values read above, so loadMore can
        // change them.
        HistoryRow(
            hasHistory = hasMoreValue,
            loading = loadingMoreValue,
            onHistoryClick = fun() = loadMore(scope, loadingMore, hasMore, messages, api, rideId, error)
        )
    }
}
