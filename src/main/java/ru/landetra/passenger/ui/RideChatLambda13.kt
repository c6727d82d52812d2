/*
 * One-argument function object: each call takes a RecordedVoice and passes it, after the captured
 * scope, state holders, client and ride id, to uploadVoice.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

class RideChatLambda13(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val client: ApiClient,
    private val rideId: String,
    private val error: MutableState<String?>,
    private val messages: MutableState<List<RideChatMessage>>,
) : (RecordedVoice) -> Unit {
    override fun invoke(p1: RecordedVoice) = uploadVoice(scope, busy, client, rideId, messages, error, p1)
}
