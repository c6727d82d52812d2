/*
 * Immutable user record with roles and a percent discount defaulting to zero.
 */
package ru.landetra.passenger.data

data class CurrentUser(
    val id: String,
    val phone: String,
    val displayName: String,
    val roles: List<RoleAssignment>,
    // Скидка в процентах.
    val discountPercent: Int = 0,
)
