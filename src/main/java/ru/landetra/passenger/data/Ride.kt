/*
 * Holds one passenger ride as the server reports it, mostly as strings, with money in kopecks.
 * Computed properties turn those fields into display labels and numeric totals. The price getters
 * build on each other: totalPriceKopecks falls back to estimatedPrice, and rawTotalPriceKopecks
 * and basePriceKopecks are derived from it, from the waiting charges and from the meter total. The
 * search labels read the nested search progress, and the status string decides isSearching,
 * isDriverComing and statusLabel. Every property is a val, and each custom getter is recomputed on
 * every access.
 */
package ru.landetra.passenger.data

/**
 * Price fields are decimal strings, and the getters below never throw on them: a null or
 * unparsable value falls back to another field or to 0.
 */
data class Ride(
    val id: String,
    val status: String,
    val pickupAddress: String,
    val dropoffAddress: String?,                     // null/пусто = таксометр
    val vehicleClass: String,
    val estimatedPrice: String,                      // предварительная цена (kopecks)
    val basePrice: String? = null,                   // цена маршрута без ожидания (kopecks)
    val totalPrice: String? = null,                  // к оплате после скидки (kopecks)
    val rawTotalPrice: String? = null,               // цена до скидки (kopecks)
    val discountPercent: Int = 0,
    val discountPrice: String? = null,               // скидка (kopecks)
    val currency: String,
    val comment: String?,
    val passengerName: String,
    val passengerPhone: String,
    val driverName: String?,
    val driverPhone: String?,
    val cancelledBy: String?,
    val pricing: RidePricing?,
    val createdAt: String,
    val updatedAt: String,
    val driverLat: Double? = null,
    val driverLng: Double? = null,
    val driverHeadingDeg: Double? = null,
    val driverLastSeenAt: String? = null,
    val driverDistanceM: Int? = null,
    val driverEtaSeconds: Int? = null,
    val pickupLat: Double? = null,
    val pickupLng: Double? = null,
    val dropoffLat: Double? = null,
    val dropoffLng: Double? = null,
    val viaAddress: String? = null,
    // Промежуточная точка маршрута.
    val viaLat: Double? = null,
    val viaLng: Double? = null,
    // Точка встречи.
    val meetingLat: Double? = null,
    val meetingLng: Double? = null,
    val meetingNote: String? = null,
    val hasMeetingPoint: Boolean = false,
    val pickupNote: String? = null,
    val entrance: Int = 0,
    val clarificationRequested: Boolean = false,
    val driverVehicleMake: String? = null,
    val driverVehicleModel: String? = null,
    val driverVehicleColor: String? = null,
    val driverVehiclePlate: String? = null,
    // === Пассажирское ожидание ===
    val waitingStartedAt: String? = null,
    val waitingSeconds: Int = 0,
    val waitingFreeSeconds: Int = 180,
    val waitingBillableSeconds: Int = 0,
    val waitingCharge: Long = 0L,
    val waitingPerMinute: Long = 0L,
    val isWaiting: Boolean = false,
    // === Ожидание в поездке ===
    val tripWaitingStartedAt: String? = null,
    val tripWaitingSeconds: Int = 0,
    val tripWaitingCharge: Long = 0L,
    val tripWaitingPerMinute: Long = 0L,
    val isTripWaiting: Boolean = false,
    // === Открытый маршрут (Без адреса В) ===
    val isOpenEnded: Boolean = false,
    val priceRecalculated: Boolean = false,
    val routeSelectedAt: String? = null,
    val activeRouteLabel: String? = null,
    val activeRouteDistanceM: Int? = null,
    val priceUpdatedAt: String? = null,
    // === Режим таксометра ===
    val driverPreferred: Boolean = false,
    val tripStartedAt: String? = null,               // начало поездки
    val meteredPrice: String? = null,                // итог таксометра, kopecks
    val meteredDistanceM: Int? = null,
    val meteredDurationS: Int? = null,
    val meter: MeterInfo? = null,                    // текущие показания таксометра
    val search: RideSearchProgress? = null           // прогресс поиска водителя
) {
    // A whitespace-only address counts as absent, the same rule dropoffLabel uses, so such a ride
    // is treated as metered.
    val hasDropoff: Boolean get() = !dropoffAddress.isNullOrBlank()
    // True only when a route selection time exists and the active label is exactly "alternative";
    // a null routeSelectedAt keeps it false whatever the label is.
    val routeChangedByDriver: Boolean get() = routeSelectedAt != null && activeRouteLabel == "alternative"
    val hasVia: Boolean get() = !viaAddress.isNullOrBlank()

    // Точка машины, которой сейчас предложен заказ.
    val hasOfferCarPoint: Boolean
        get() = search?.activeOfferLat != null && search.activeOfferLng != null

    val offerCarLat: Double? get() = search?.activeOfferLat
    val offerCarLng: Double? get() = search?.activeOfferLng

    val dropoffLabel: String
        get() = dropoffAddress?.takeIf { it.isNotBlank() } ?: "По таксометру"

    // Итог таксометра в коп.: metered_price, иначе оценка текущего таксометра
    val meteredTotalKopecks: Long
        get() = meteredPrice?.toLongOrNull() ?: (meter?.estimatedTotal ?: 0L)

    val hasDriverPoint: Boolean get() = driverLat != null && driverLng != null

    // Blank make or model parts are dropped, so make "Kia" with model " " gives "Kia". If both are
    // dropped, the empty join becomes null.
    val driverCarLabel: String?
        get() = listOfNotNull(driverVehicleMake?.takeIf { it.isNotBlank() }, driverVehicleModel?.takeIf { it.isNotBlank() })
            .joinToString(" ").ifBlank { null }

    // Colour, make/model and plate are joined with a middle dot, for example "white · Kia Rio ·
    // A123", and blanks are skipped. The result is null only when all three are missing, which is
    // what hasDriverVehicle checks.
    val driverCarSummary: String?
        get() = listOfNotNull(
            driverVehicleColor?.takeIf { it.isNotBlank() },
            driverCarLabel,
            driverVehiclePlate?.takeIf { it.isNotBlank() }
        ).joinToString(" · ").ifBlank { null }

    // Подпись прогресса поиска водителя.
    val searchProgressLabel: String?
        get() = search?.let {
            // Only an explicit 0 takes this branch. A null nearbyDrivers goes to the list below,
            // where the nearby count is simply left out.
            if (it.nearbyDrivers == 0) {
                if (it.personalWindowActive) {
                    "Свободных машин рядом пока нет. Проверяем машины дальше и расширяем радиус поиска."
                } else {
                    "Свободных машин рядом пока нет. Заказ виден всем водителям — ждём, кто возьмёт."
                }
            } else {
                // Each part appears only when its count is present or positive. If none qualify,
                // the empty join becomes null and no label is shown.
                listOfNotNull(
                    it.nearbyDrivers?.let { n -> "Рядом свободных машин: $n" },
                    if (it.offeredCount > 0) "заказ предложен ${it.offeredCount.driverWord()}" else null,
                    if (it.declinedCount > 0) "${it.declinedCount} уже отказались" else null,
                    if (it.queuedCount > 0) "в очереди ещё ${it.queuedCount}" else null
                ).joinToString(" · ").ifBlank { null }
            }
        }

    val hasDriverVehicle: Boolean get() = driverCarSummary != null

    // Covers both the approaching and the waiting-at-pickup statuses.
    val isDriverComing: Boolean
        get() = status == "driver_assigned" || status == "driver_arrived"

    val isSearching: Boolean get() = status == "searching_driver"

    // Секунды до момента publicAt (не меньше 0); null, если publicAt нет.
    fun searchPublicSecondsLeft(): Int? =
        search?.publicAt?.let(::parseIsoUtcMillis)?.let {
            ((it - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0)
        }

    val driverEtaLabel: String?
        get() {
            // Without an ETA there is no label, even when a distance is known.
            val seconds = driverEtaSeconds ?: return null
            // Rounds to the nearest minute but never below 1: 20 s rounds to 0 and becomes 1,
            // while 150 s is 2.5 and rounds to 3.
            val minutes = maxOf(1, Math.round(seconds / 60.0).toInt())
            // From 1000 m up the distance is shown in kilometres with one decimal, so 2300 gives
            // "2.3 км" (the decimal separator follows the default locale); below that, whole
            // metres are shown.
            val distance = driverDistanceM?.let { meters ->
                if (meters >= 1000) "%.1f км".format(meters / 1000.0) else "$meters м"
            }
            return if (distance != null) "≈ $minutes мин · $distance" else "≈ $minutes мин"
        }

    val priceLabel: String
        get() {
            val kopecks = estimatedPrice.toLongOrNull() ?: 0L
            // Integer division drops the kopecks, so 15099 shows as 150 ₽, and an unparsable
            // estimate shows as 0 ₽.
            val rubles = kopecks / 100
            return "$rubles ₽"
        }

    // Uses the estimate when totalPrice is missing or not a number, and 0 when neither parses.
    val totalPriceKopecks: Long
        get() = totalPrice?.toLongOrNull() ?: estimatedPrice.toLongOrNull() ?: 0L

    val discountTotalKopecks: Long
        get() = discountPrice?.toLongOrNull() ?: 0L

    // Either a positive percent or a positive amount is enough, so a percent with no amount still
    // counts as a discount.
    val hasDiscount: Boolean
        get() = (discountPercent > 0) || (discountTotalKopecks > 0)

    // Without rawTotalPrice the pre-discount price is rebuilt as total plus discount, so 45000
    // plus 5000 gives 50000.
    val rawTotalPriceKopecks: Long
        get() = rawTotalPrice?.toLongOrNull() ?: (totalPriceKopecks + discountTotalKopecks)

    // Цена маршрута без начисленного ожидания. Если цена пересчитана таксометром,
    // база = итог таксометра; иначе из totalPrice вычитаются оба вида ожидания.
    val basePriceKopecks: Long
        get() = basePrice?.toLongOrNull()
            ?: if (priceRecalculated && meteredTotalKopecks > 0) meteredTotalKopecks
               else (totalPriceKopecks - waitingCharge - tripWaitingCharge).coerceAtLeast(0L)

    // Any status code not listed here is shown as the raw string.
    val statusLabel: String get() = when (status) {
        "driver_assigned" -> "Водитель назначен"
        "completed" -> "Завершена"
        "in_progress" -> "В пути"
        "driver_arrived" -> "Водитель на месте"
        "searching_driver" -> "Ищем водителя"
        "cancelled" -> "Отменена"
        else -> status
    }
}
