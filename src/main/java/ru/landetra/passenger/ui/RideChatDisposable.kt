/*
 * DisposableEffect cleanup that, on dispose, releases the voice recorder, then the player, and
 * then shuts down the speech reader.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.DisposableEffectResult

class RideChatDisposable(
    private val recorder: VoiceMessageRecorder,
    private val player: VoiceMessagePlayer,
    private val speech: SpeechReader,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.release()
        player.release()
        speech.shutdown()
    }
}
