/*
 * Renders one ride-chat message as a bubble whose alignment and colors depend on whether the
 * passenger sent it. The text body and the voice-note row each appear only when the message has
 * them, so a bubble can show either, both or neither between the sender and time labels. The
 * bubble holds no playback state: the caller passes isPlaying and isListening and receives taps
 * through onAudioClick and onListenClick.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.landetra.passenger.data.RideChatMessage

// Chat bubble: sender label, the optional text body with a listen action,
// the optional voice-note row, and the time label.
@Composable
private fun RideChatBubble(
    message: RideChatMessage,
    isPlaying: Boolean,
    isListening: Boolean,
    onAudioClick: () -> Unit,
    onListenClick: () -> Unit,
) {
    // Read once and reused for alignment, background and every text color, so passenger and driver
    // styling always switch together.
    val fromPassenger = message.isFromPassenger
    // The full-width row lets the arrangement push the bubble to the end edge for passenger
    // messages and to the start edge for driver messages.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (fromPassenger) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Width is capped at 320 dp, so long text wraps inside the bubble instead of spanning the
        // row; background comes before padding so the padding sits inside the colored shape.
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(if (fromPassenger) taxiYellow else taxiSurfaceHigh, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Text(
                text = if (fromPassenger) "Вы" else "Водитель",
                color = if (fromPassenger) taxiBlack else taxiGreen,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
            // A blank body, such as whitespace only, hides both the text and its listen action,
            // leaving a voice-only bubble.
            if (message.body.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = message.body,
                    color = if (fromPassenger) taxiBlack else Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(4.dp))
                // The wording switches while isListening is true, but the same onListenClick fires
                // in both states, so the caller decides whether to start or stop. Clip comes
                // before pressClick so the press area follows the rounded corners.
                Text(
                    text = if (isListening) "Стоп" else "Прослушать",
                    color = if (fromPassenger) Color(0xFF4A4A1A) else taxiGreen,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .pressClick(onClick = { onListenClick() })
                        .padding(horizontal = 2.dp, vertical = 2.dp),
                )
            }
            // Only hasAudio controls this row, and audioLabel is shown as it stands after the idle
            // or playing prefix.
            if (message.hasAudio) {
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (fromPassenger) taxiBlack else taxiSurface)
                        .pressClick(onClick = { onAudioClick() })
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Icon and content description both follow isPlaying, so screen readers hear
                    // the stop wording while the note plays.
                    Icon(
                        imageVector = if (isPlaying) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "Остановить" else "Прослушать голосовое",
                        modifier = Modifier.size(22.dp),
                        tint = taxiGreen,
                    )
                    Spacer(Modifier.size(6.dp))
                    Text(
                        text = if (isPlaying) "Играет ${message.audioLabel}" else "Голосовое ${message.audioLabel}",
                        color = taxiGreen,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // The time label is always shown last, whatever content the message carries.
            Spacer(Modifier.height(3.dp))
            Text(
                text = message.timeLabel,
                color = if (fromPassenger) Color(0xFF4A4A1A) else taxiMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
