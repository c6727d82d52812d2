/*
 * Function object that takes a LazyListScope and forwards it, as the receiver, together with
 * the captured message list, paging flags, scope, client, ride id, error text, voice player and
 * speech reader, to historyItems.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

class RideChatLambda16(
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
    override operator fun invoke(p1: LazyListScope) = p1.historyItems(loadingMore, hasMore, messages, scope, client, rideId, error, player, speech)
}
