/*
 * Carries a ride's computed price together with weather and auction surges, demand and supply
 * counts, an optional meter policy and discount data.
 */
package ru.landetra.passenger.data

data class RidePricing(
    val finalPrice: Long,
    val routeSource: String,
    val notes: List<String>,
    val priceReasons: List<String> = emptyList(),
    val weatherMultiplier: Double = 1.0,
    val weatherSurgeKopecks: Long = 0L,
    val auctionMultiplier: Double = 1.0,
    val auctionSurgeKopecks: Long = 0L,
    val demandCount: Int? = null,
    val supplyCount: Int? = null,
    val isOpenEnded: Boolean = false,
    val meter: MeterPolicy? = null,
    val rawFinalPrice: Long = 0L,
    val discountPercent: Int = 0,
    val discountKopecks: Long = 0L,
) {
    /**
     * Only the percent is checked, so a nonzero discountKopecks with percent 0 still reports no
     * discount.
     */
    val hasDiscount: Boolean get() = discountPercent > 0
}
