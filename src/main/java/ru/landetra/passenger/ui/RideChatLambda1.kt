/*
 * Zero-argument function object that holds a recorder, context, scope, client, ride id and three
 * state holders, and hands them all to onMicrophone whenever it is invoked.
 */
package ru.landetra.passenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

class RideChatLambda1(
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
