package ru.landetra.passenger.ui

/** Один вариант маршрута: точки, длина (м) и время в пути (мин). */
data class RoutePlan(val points: List<Pair<Double, Double>>, val distanceM: Float, val minutes: Int)
