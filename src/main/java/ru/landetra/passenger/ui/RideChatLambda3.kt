/*
 * Holds the same values as RideChatLambda1, in the same order, but each call forwards them to
 * rideChatLambda3 and returns whatever that call returns.
 */
package ru.landetra.passenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient

class RideChatLambda3(
    private val recorder: VoiceMessageRecorder,
    private val context: Context,
    private val scope: CoroutineScope,
    private val recording: MutableState<*>,
    private val client: ApiClient,
    private val rideId: String,
    private val error: MutableState<*>,
    private val busy: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = rideChatLambda3(recorder, context, scope, recording, client, rideId, error, busy)
}
