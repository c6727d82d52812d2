/*
 * Lays out the pickup field's GPS and voice buttons in one vertically centred row. The GPS button
 * passes the shared pickupAuto and pickupResolveToken states to resolvePickupByGps, while the mic
 * button reads and writes the shared voiceField.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import ru.landetra.passenger.data.VoiceTarget

@Composable
internal fun PickupFieldRow(
    voice: VoiceInputController,
    pickupResolving: Boolean,
    pickupAuto: MutableState<Boolean>,
    pickupResolveToken: MutableState<Int>,
    voiceField: MutableState<VoiceTarget?>,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The GPS button is disabled while a pickup lookup is running
        GpsFieldButton(
            enabled = !pickupResolving,
            onClick = { resolvePickupByGps(pickupAuto, pickupResolveToken) },
        )
        // Shown active only while voiceField holds PICKUP, and a click writes PICKUP there,
        // replacing any other voice target.
        VoiceMicButton(
            voice,
            showListening = voiceField.value == VoiceTarget.PICKUP,
            onClick = {
                voiceField.value = VoiceTarget.PICKUP
            },
        )
    }
}
