/*
 * Pins the first coordinates seen in a pan so that later calls return that origin. reset must be
 * called between gestures, or the next pan reuses the old origin.
 */
package ru.landetra.passenger.ui

/**
 * Базовые координаты пан-жеста: запоминаются при первом вызове `base`
 * и сохраняются до вызова `reset`.
 */
internal class PanBase {
    private var x: Double? = null
    private var y: Double? = null

    /** Сохранённые координаты или, при первом вызове, текущие (они же запоминаются). */
    fun base(currentX: Double, currentY: Double): Pair<Double, Double> {
        val bx = x
        val by = y
        // Both fields are set and cleared together; checking both keeps the Pair non-null.
        if (bx == null || by == null) {
            x = currentX
            y = currentY
            return currentX to currentY
        }
        return bx to by
    }

    /** Сброс сохранённых координат. */
    fun reset() {
        x = null
        y = null
    }
}
