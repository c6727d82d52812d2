/*
 * Renders the given string as bodyLarge text tinted with taxiDanger, with 14 dp of padding on all
 * four sides.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun TaxiDangerBodyText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(14.dp),
        color = taxiDanger,
        style = MaterialTheme.typography.bodyLarge,
    )
}
