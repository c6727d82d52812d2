package ru.landetra.passenger.ui

import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.DiscountBalance

/** Получает актуальный баланс скидок пассажира с сервера. */
internal suspend fun fetchDiscountBalance(api: ApiClient): DiscountBalance = api.discountBalance()
