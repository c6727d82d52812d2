/*
 * Pairs a role code with an optional branch id and city id.
 */
package ru.landetra.passenger.data

data class RoleAssignment(val code: String, val branchId: String?, val cityId: String?)
