package ru.landetra.passenger.ui

/** Основной маршрут и альтернативные варианты. */
data class RouteOptions(val primary: RoutePlan?, val alternatives: List<RoutePlan> = emptyList())
