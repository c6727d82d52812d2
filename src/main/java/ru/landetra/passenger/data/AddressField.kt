package ru.landetra.passenger.data

/** Точки маршрута: подача, промежуточная точка, назначение. */
enum class AddressField { PICKUP, VIA, DROPOFF }
