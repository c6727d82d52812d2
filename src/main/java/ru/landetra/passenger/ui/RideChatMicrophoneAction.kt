/*
 * Click action of the chat's microphone button and recording banner: each tap goes to onMicrophone,
 * which starts a recording or stops and sends the running one.
 */
package ru.landetra.passenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

class RideChatMicrophoneAction(
    private val recorder: VoiceMessageRecorder,
    private val context: Context,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val client: ApiClient,
    private val rideId: String,
    private val messages: MutableState<List<RideChatMessage>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = onMicrophone(recorder, context, scope, sending, client, rideId, messages, error)
}
