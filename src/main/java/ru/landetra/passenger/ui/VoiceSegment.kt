/*
 * One phrase to speak with its tone and trailing pause, defaulting to WARM and a sentence pause.
 */
package ru.landetra.passenger.ui

data class VoiceSegment(
    val text: String,
    val tone: VoiceTone = VoiceTone.WARM,
    val pauseAfterMs: Long = VoicePause.SENTENCE,
)
