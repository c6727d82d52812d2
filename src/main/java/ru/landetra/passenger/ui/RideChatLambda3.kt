/*
 * Holds the same values as RideChatLambda1, in the same order, and each call likewise forwards them to
 * onMicrophone.
 */
package ru.landetra.passenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

class RideChatLambda3(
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
