/*
 * Composable item content that takes the message at the given index and draws it as a
 * RideChatBubble, marking whether the voice player or speech reader is on it and wiring the play
 * and speak actions.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

class RideChatItemContent(
    private val items: List<RideChatMessage>,
    private val player: VoiceMessagePlayer,
    private val speech: SpeechReader,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val rideId: String,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val message = items[index]
        // True only while the player's playingId equals this message's id.
        val playing = player.playingId == message.id
        val speaking = speech.speakingId == message.id
        RideChatBubble(
            message = message,
            isPlaying = playing,
            isListening = speaking,
            onAudioClick = {
                playVoice(player, scope, api, rideId, error, message)
            },
            onListenClick = fun() {
                // Passes the same id that speakingId is compared with above, plus the text to
                // read.
                speech.toggle(message.id, message.body)
            },
        )
    }
}
