/*
 * Orders a saved favorite route by its id, passing the discount percent as a named argument, and
 * returns the Ride from api.orderFavorite.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.FavoriteRoute
import ru.landetra.passenger.data.Ride

suspend fun requestFavoriteOrder(api: ApiClient, favorite: FavoriteRoute, discountPercent: Int): Ride {
    return api.orderFavorite(favorite.id, discountPercent = discountPercent)
}
