/*
 * Sends a recording that hit the recorder's length limit: each call hands the RecordedVoice to
 * uploadVoice.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

class RideChatVoiceUpload(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val client: ApiClient,
    private val rideId: String,
    private val error: MutableState<String?>,
    private val messages: MutableState<List<RideChatMessage>>,
) : (RecordedVoice) -> Unit {
    override fun invoke(voice: RecordedVoice) = uploadVoice(scope, busy, client, rideId, messages, error, voice)
}
