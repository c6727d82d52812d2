/*
 * Named pause lengths in milliseconds, from zero up to 420.
 */
package ru.landetra.passenger.ui

/** Pause lengths (ms) after spoken segments. */
object VoicePause {
    const val NONE = 0L
    const val SHORT = 140L
    const val SENTENCE = 240L   // between sentences
    const val LONG = 420L
}
