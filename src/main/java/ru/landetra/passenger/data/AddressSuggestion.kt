package ru.landetra.passenger.data

/** Подсказка адреса для автодополнения при выборе точки маршрута. */
data class AddressSuggestion(
    val label: String,
    val lat: Double,
    val lng: Double,
    val city: String?,
    val distanceM: Int?,
    val name: String? = null,   // название места/улицы
    val kind: String? = null,   // тип объекта
) {
    /** Подсказка описывает место (есть название или тип), а не только текст адреса. */
    val isPlace: Boolean get() = name != null || kind != null
}
