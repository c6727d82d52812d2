/*
 * Fetches the discount balance, typed as nullable, unlike fetchDiscountBalance's result.
 */
package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.DiscountBalance

internal suspend fun refreshDiscountBalance(api: ApiClient): DiscountBalance? = api.discountBalance()
