/*
 * Lists the four passenger tabs, each carrying its Russian display title.
 */
package ru.landetra.passenger.ui

enum class TaxiTab(val title: String) { ORDERS("Заказы"), FAVORITES("Избранное"), HISTORY("История"), PROFILE("Профиль") }
