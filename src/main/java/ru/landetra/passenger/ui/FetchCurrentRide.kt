/*
 * Suspends on api.currentRide() and returns its nullable ride; exceptions reach callers.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride

suspend fun fetchCurrentRide(api: ApiClient): Ride? {
    return api.currentRide()
}
