/*
 * Renders the name, phone and code inputs of the sign-in form, reading and writing caller-owned
 * MutableState so the parent screen sees each edit. The name is also copied, trimmed, into the
 * session store whenever it changes and is not blank. The code field appears only once
 * codeSentState is true.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.landetra.passenger.data.SessionStore

@Composable
internal fun ColumnScope.AuthFormFields(
    session: SessionStore,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    codeSentState: MutableState<Boolean>,
    codeState: MutableState<String>,
) {
    TaxiField(
        value = nameState.value,
        onChange = { nameState.value = it },
        placeholder = "Имя",
        label = "Как к вам обращаться",
    )
    // Keyed on the name, so it restarts on each edit and lastName follows the latest non-blank
    // value; clearing the field keeps the previously stored name.
    LaunchedEffect(nameState.value) {
        if (nameState.value.isNotBlank()) session.lastName = nameState.value.trim()
    }
    Spacer(Modifier.height(12.dp))
    TaxiField(
        value = phoneState.value,
        onChange = { phoneState.value = it },
        placeholder = "+7 900 000-00-00",
        label = "Номер телефона",
        keyboard = KeyboardType.Phone,
        readOnly = codeSentState.value,
    )
    if (codeSentState.value) {
        Spacer(Modifier.height(12.dp))
        // An edit longer than 4 characters is dropped whole, while a shorter one keeps only its
        // digits, so "12a" is stored as "12".
        TaxiField(
            value = codeState.value,
            onChange = { if (it.length <= 4) codeState.value = it.filter(Char::isDigit) },
            placeholder = "••••",
            label = "Код из 4 цифр",
            keyboard = KeyboardType.Number,
        )
    }
}
