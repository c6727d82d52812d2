package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

/** Загружает записанный голос; возвращает созданное сообщение (бросает при ошибке). */
internal suspend fun uploadRideChatVoice(
    api: ApiClient,
    rideId: String,
    encoded: String,
    voice: RecordedVoice,
): RideChatMessage = api.sendRideChat(rideId, "", encoded, voice.mime, voice.durationMs)
