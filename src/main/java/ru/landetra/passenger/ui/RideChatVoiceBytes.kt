/*
 * Fetches the audio bytes of a ride chat message by ride id and message id, returning null when
 * the call throws; a cancellation is passed on.
 */
package ru.landetra.passenger.ui

import kotlinx.coroutines.CancellationException
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

/** Скачивает голосовой файл чата для воспроизведения; null — при ошибке. */
internal suspend fun rideChatVoiceBytes(
    client: ApiClient,
    rideId: String,
    message: RideChatMessage,
): ByteArray? {
    return try {
        client.rideChatAudio(rideId, message.id)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        null
    }
}
