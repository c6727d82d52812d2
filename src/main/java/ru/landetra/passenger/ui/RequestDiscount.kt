package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride

/** Применяет скидку в процентах к заказу на сервере. */
internal suspend fun requestDiscount(
    api: ApiClient,
    ride: Ride,
    percent: Int,
): Ride = api.applyDiscount(ride.id, percent)
