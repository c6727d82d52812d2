/*
 * Zero-argument function object that holds a recorder, context, scope, client, ride id and three
 * state holders, and hands them all to rideChatLambda1 whenever it is invoked.
 */
package ru.landetra.passenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient

class RideChatLambda1(
    private val recorder: VoiceMessageRecorder,
    private val context: Context,
    private val scope: CoroutineScope,
    private val recording: MutableState<*>,
    private val client: ApiClient,
    private val rideId: String,
    private val error: MutableState<*>,
    private val busy: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = rideChatLambda1(recorder, context, scope, recording, client, rideId, error, busy)
}
