/*
 * Each tone pairs a pitch with a speech rate; every pitch is above 1.0 and every rate below.
 */
package ru.landetra.passenger.ui

/** Vocal coloring for a spoken phrase: a pitch and speech-rate pair. */
enum class VoiceTone(val pitch: Float, val rate: Float) {
    WARM(1.12f, 0.94f),      // default
    CARING(1.14f, 0.90f),
    PLEASED(1.16f, 0.95f),
    CALM(1.08f, 0.97f),
}
