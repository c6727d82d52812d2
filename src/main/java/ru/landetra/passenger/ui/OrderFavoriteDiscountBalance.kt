/*
 * Fetches the discount balance through the API client as a non-null value.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.DiscountBalance

internal suspend fun orderFavoriteDiscountBalance(api: ApiClient): DiscountBalance {
    return api.discountBalance()
}
