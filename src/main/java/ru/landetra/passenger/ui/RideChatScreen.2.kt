/*
 * Keeps a ride chat's screen state in step with the server: one function posts a recorded voice
 * clip in the background, the other reloads messages and marks them read. Both write results into
 * MutableState holders the caller owns, clear the shared error on success or set it on failure,
 * and reset their busy flag in finally.
 */
package ru.landetra.passenger.ui

import android.util.Base64
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.ApiException
import ru.landetra.passenger.data.RideChatMessage

/** Upload a recorded clip as a base64 voice message. */
private fun uploadVoice(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    api: ApiClient,
    rideId: String,
    messages: MutableState<List<RideChatMessage>>,
    error: MutableState<String?>,
    audio: RecordedVoice,
) {
    // Setting the flag before launching means a second tap during an upload returns at once
    // instead of sending the clip twice.
    if (sending.value) return
    sending.value = true
    scope.launch {
        try {
            val b64 = Base64.encodeToString(audio.bytes, Base64.NO_WRAP)
            val saved = withContext(Dispatchers.IO) {
                api.sendRideChatVoice(
                    rideId = rideId,
                    audioBase64 = b64,
                    mime = audio.mime,
                    durationMs = audio.durationMs,
                )
            }
            // Appends the server's saved message, so the list shows what the server stored.
            messages.value = messages.value + saved
            error.value = null
        } catch (err: Exception) {
            // Only ApiException messages reach the user; any other failure shows the fixed offline
            // text.
            error.value = (err as? ApiException)?.message
                ?: "Нет связи — сообщение уйдёт, когда канал вернётся"
        } finally {
            sending.value = false
        }
    }
}

/** Reload the ride chat and mark it read when it has unread messages. */
private suspend fun refresh(
    api: ApiClient,
    rideId: String,
    messages: MutableState<List<RideChatMessage>>,
    hasMoreOut: MutableState<Boolean>,
    peerOut: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val inbox = withContext(Dispatchers.IO) { api.rideChat(rideId) }
        if (inbox.messages.isNotEmpty()) {
            messages.value = mergeRideChat(messages.value, inbox.messages)
            // OR-ing means that once hasMore is true, a later reply cannot reset it here.
            hasMoreOut.value = hasMoreOut.value || inbox.hasMore
        }
        inbox.peerName?.takeIf { it.isNotBlank() }?.let { peerOut.value = it }
        if (inbox.unreadCount > 0) {
            withContext(Dispatchers.IO) {
                // runCatching swallows a failed mark-read, so the refresh still counts as
                // successful and clears the error.
                runCatching { api.markRideChatRead(rideId) }
            }
        }
        error.value = null
    } catch (err: Exception) {
        error.value = (err as? ApiException)?.message
            ?: "Нет связи — сообщение уйдёт, когда канал вернётся"
    } finally {
        loading.value = false
    }
}
