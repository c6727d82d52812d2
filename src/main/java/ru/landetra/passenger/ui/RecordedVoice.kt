/*
 * One finished voice-note recording: the audio bytes, their MIME type and the clip length in ms.
 */
package ru.landetra.passenger.ui

/** Записанное голосовое сообщение чата поездки. */
class RecordedVoice(
    val bytes: ByteArray,
    val mime: String,
    val durationMs: Int,
)
