/*
 * Holds a discount whose applicable part rounds down by step: 17 with step 5 gives 15.
 */
package ru.landetra.passenger.data

/**
 * Состояние скидки. По умолчанию применимая часть — [percent], округлённый вниз
 * до числа, кратного [stepPercent]; при нулевом шаге скидка не применяется.
 */
data class DiscountBalance(
    val percent: Int,
    val maxPercent: Int,
    val stepPercent: Int,
    val applicablePercent: Int = if (stepPercent > 0) percent / stepPercent * stepPercent else 0,
) {
    /**
     * Below one step, such as 4 of 5, gives false.
     */
    val hasDiscount: Boolean get() = applicablePercent > 0
}
