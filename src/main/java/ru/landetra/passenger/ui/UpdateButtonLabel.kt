/*
 * Shows the update button's label, picked by whether downloading is true, in taxiGreen with the
 * theme's labelLarge style.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.UpdateButtonLabel(
    downloading: MutableState<Boolean>,
) {
    // Reading downloading.value here makes the label recompose when the flag changes.
    Text(
        text = if (downloading.value) "Загрузка…" else "Обновить",
        color = taxiGreen,
        style = MaterialTheme.typography.labelLarge,
    )
}
