/*
 * Shows the mode-switch label: "Войти" while modeState is "register", otherwise "Регистрация", in
 * the green accent colour.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.AuthToggleLabel(modeState: MutableState<String>) {
    Text(
        if (modeState.value == "register") "Войти" else "Регистрация",
        color = taxiGreen,
        style = MaterialTheme.typography.labelLarge,
    )
}
