/*
 * Content of the chat's message list: adds the «История» row and the message bubbles through
 * historyItems.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

class RideChatListContent(
    private val messages: MutableState<List<RideChatMessage>>,
    private val hasMore: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val client: ApiClient,
    private val rideId: String,
    private val error: MutableState<String?>,
    private val player: VoiceMessagePlayer,
    private val speech: SpeechReader,
) : (LazyListScope) -> Unit {
    override operator fun invoke(list: LazyListScope) = list.historyItems(loadingMore, hasMore, messages, scope, client, rideId, error, player, speech)
}
