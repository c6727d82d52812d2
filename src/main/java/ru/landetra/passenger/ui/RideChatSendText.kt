package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

/** Отправляет текст; возвращает созданное сообщение (бросает при ошибке). */
internal suspend fun sendRideChatText(
    api: ApiClient,
    rideId: String,
    text: String,
): RideChatMessage = api.sendRideChat(rideId, text)
