/*
 * Draws parts of a ride chat screen and merges message lists. HistoryRow and SendButton both check
 * loading first, so a spinner replaces their normal content while a request runs. HistoryRow
 * otherwise shows either a tappable "История" label or a plain "Начало переписки" label.
 * mergeRideChat combines two message lists into one without repeated ids.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.landetra.passenger.data.RideChatMessage

@Composable
private fun HistoryRow(
    hasHistory: Boolean,
    loading: Boolean,
    onHistoryClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Loading is checked before hasHistory, so the clickable label is hidden while history
        // loads and onHistoryClick cannot fire again until loading ends.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = taxiYellow,
                strokeWidth = 3.dp
            )
        } else if (hasHistory) {
            // The modifier order is clip, then pressClick, then padding, so the tap area and
            // rounded clip include the 10/4 dp padding around the text.
            Text(
                text = "История",
                color = taxiGreen,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .pressClick { onHistoryClick() }
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            )
        } else {
            // This branch runs only when not loading and there is no history, and this label has
            // no click handler.
            Text(
                text = "Начало переписки",
                color = taxiMuted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
private fun SendButton(
    enabled: Boolean,
    loading: Boolean,
    onSend: () -> Unit
) {
    // The source is remembered so Button and pressScale share one instance across recompositions
    // and react to the same presses.
    val interactionSource = remember { MutableInteractionSource() }
    // Enabled is also false while loading, so onSend cannot run again while a send is in progress.
    Button(
        onClick = onSend,
        enabled = enabled && !loading,
        modifier = Modifier
            .height(actionButtonHeight)
            .widthIn(min = actionButtonHeight)
            .pressScale(interactionSource, enabled = enabled && !loading),
        interactionSource = interactionSource,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = taxiYellow,
            contentColor = taxiBlack,
            disabledContainerColor = Color(0xFF4A4A4A),
            disabledContentColor = Color(0xFF9A9A9A)
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.height(26.dp),
                color = taxiBlack,
                strokeWidth = 3.dp
            )
        } else {
            // The tint depends only on enabled, because this branch runs only when not loading,
            // and the disabled grey matches disabledContentColor.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = "Отправить",
                modifier = Modifier.height(30.dp),
                tint = if (enabled) taxiBlack else Color(0xFF9A9A9A)
            )
        }
    }
}

// Joins both lists in order and keeps only the first message for each id.
private fun mergeRideChat(older: List<RideChatMessage>, newer: List<RideChatMessage>): List<RideChatMessage> {
    // Both collections are sized to the combined count, so neither has to grow during the loop.
    val seen = HashSet<String>(older.size + newer.size)
    val merged = ArrayList<RideChatMessage>(older.size + newer.size)
    (older + newer).forEach { message ->
        if (seen.add(message.id)) {
            // A message is added only when seen.add returns true, so on a repeated id the older
            // copy wins, and for example older [a, b] with newer [b, c] gives [a, b(older), c].
            merged.add(message)
        }
    }
    return merged
}
