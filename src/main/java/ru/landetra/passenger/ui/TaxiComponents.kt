/*
 * Shared building blocks of the passenger screens in the look Theme.kt sets: the yellow main
 * button and the outlined secondary one, the card, the separator line, the brand header, section
 * titles, the text field and the sign-in form fields. The buttons take their caption as text or
 * as label, and the field takes its callback as onChange or onValueChange, as the screens call them.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.landetra.passenger.data.SessionStore

/** Главная жёлтая кнопка во всю ширину; пока loading — крутится индикатор и нажатия нет. */
@Composable
fun TaxiButton(
    text: String = "",
    enabled: Boolean = true,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
    label: String = text,
    onClick: () -> Unit,
) {
    // Disabling the button while loading stops a second tap from repeating the action. The
    // disabled colours then also apply, so the spinner sits on TaxiSurfaceHigh rather than on
    // yellow. The caller's modifier comes first, and full width and ActionButtonHeight are chained
    // after it.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.fillMaxWidth().height(ActionButtonHeight),
        shape = RoundedCornerShape(CardCorner),
        colors = ButtonDefaults.buttonColors(
            containerColor = TaxiYellow,
            contentColor = TaxiBlack,
            disabledContainerColor = TaxiSurfaceHigh,
            disabledContentColor = TaxiMuted,
        ),
    ) {
        // While loading, the caption is not drawn at all: a 24 dp black spinner takes its place
        // inside the same fixed-size button.
        if (loading) {
            CircularProgressIndicator(Modifier.size(24.dp), color = TaxiBlack, strokeWidth = 3.dp)
        } else {
            // label defaults to text, so a caller may pass either name; when both are given, label
            // is what shows.
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** Второстепенная кнопка: прозрачная, с обводкой и жёлтой надписью. */
@Composable
fun TaxiSecondaryButton(
    text: String = "",
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    label: String = text,
    onClick: () -> Unit,
) {
    // Unlike TaxiButton, this one is TouchTargetMin tall and has no loading state. The border is
    // passed explicitly, so its colour is chosen here from enabled: TaxiOutlineStrong when active,
    // TaxiDivider when not.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(TouchTargetMin),
        shape = RoundedCornerShape(CardCorner),
        border = BorderStroke(1.dp, if (enabled) TaxiOutlineStrong else TaxiDivider),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = TaxiYellow, disabledContentColor = TaxiMuted),
    ) {
        // As in TaxiButton, label wins over text when both are passed.
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

/** Карточка на тёмной поверхности; содержимое идёт столбцом с внутренним отступом. */
@Composable
fun TaxiCard(
    modifier: Modifier = Modifier,
    color: Color = TaxiSurface,
    borderColor: Color = TaxiDivider,
    elevation: Dp = 2.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The white content colour makes any Text inside the card white unless it sets its own colour.
    // The card always fills the width, whatever modifier the caller adds.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(CardCorner),
        colors = CardDefaults.cardColors(containerColor = color, contentColor = Color.White),
        border = BorderStroke(1.dp, borderColor),
        elevation = CardDefaults.cardElevation(defaultElevation = elevation),
    ) {
        // The 16 dp padding sits inside the border, and content runs in a ColumnScope, so callers
        // can use weight and alignment on their children.
        Column(Modifier.fillMaxWidth().padding(16.dp), content = content)
    }
}

/** Тонкая линия-разделитель внутри карточек. */
@Composable
fun TaxiSeparator(modifier: Modifier = Modifier) {
    // Uses TaxiDivider, the same colour as TaxiCard's default border, so separators match the card
    // edge.
    HorizontalDivider(modifier, thickness = 1.dp, color = TaxiDivider)
}

/** Заголовок экрана под жёлтой фирменной полосой. */
@Composable
fun BrandHeader(title: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        // A Spacer with a background draws the 48×6 dp bar. The 3 dp corner radius is half its
        // height, so both ends are fully rounded.
        Spacer(Modifier.width(48.dp).height(6.dp).background(TaxiYellow, RoundedCornerShape(3.dp)))
        Spacer(Modifier.height(12.dp))
        // The title is always white, whatever content colour surrounds the header.
        Text(title, color = Color.White, style = MaterialTheme.typography.headlineMedium)
    }
}

/** Подзаголовок раздела. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // The explicit bold weight overrides whatever weight titleSmall carries in the theme.
    Text(text, modifier, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
}

/** Поле ввода в тёмной заливке с жёлтой рамкой в фокусе. */
@Composable
fun TaxiField(
    value: String,
    onValueChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    keyboard: KeyboardType = KeyboardType.Text,
    readOnly: Boolean = false,
    enabled: Boolean = true,
    trailingIcon: (@Composable () -> Unit)? = null,
    onChange: (String) -> Unit = onValueChange,
) {
    // onChange defaults to onValueChange, so either name works, and onChange wins if both are
    // given. With neither, edits are dropped and the field keeps showing value, because it
    // displays only what the caller passes. Label and placeholder become slots only when non-null,
    // so a missing one leaves no empty space. A disabled field keeps the normal TaxiField fill.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        readOnly = readOnly,
        textStyle = MaterialTheme.typography.bodyLarge,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = TaxiMuted) } },
        trailingIcon = trailingIcon,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = TaxiFieldFocused,
            unfocusedContainerColor = TaxiField,
            disabledContainerColor = TaxiField,
            focusedBorderColor = TaxiYellow,
            unfocusedBorderColor = TaxiOutline,
            focusedLabelColor = TaxiYellow,
            unfocusedLabelColor = TaxiMuted,
            cursorColor = TaxiYellow,
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
        ),
    )
}

/** Поля формы входа (имя, телефон, код) — см. [AuthFormFields]. */
@Composable
internal fun ColumnScope.AuthFields(
    session: SessionStore,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    codeSentState: MutableState<Boolean>,
    codeState: MutableState<String>,
) = AuthFormFields(session, nameState, phoneState, codeSentState, codeState)

// Те же цвета и размеры под именами в нижнем регистре, которыми пользуются экраны.
val taxiYellow: Color get() = TaxiYellow
val taxiGreen: Color get() = TaxiGreen
val taxiBlack: Color get() = TaxiBlack
val taxiBackground: Color get() = TaxiBackground
val taxiSurface: Color get() = TaxiSurface
val taxiSurfaceHigh: Color get() = TaxiSurfaceHigh
val taxiOutline: Color get() = TaxiOutline
val taxiMuted: Color get() = TaxiMuted
val taxiDanger: Color get() = TaxiDanger
/**
 * Each getter reads the capitalised constant on every access, so both spellings always give the
 * same value. actionButtonHeight is the height TaxiButton uses, and cardCorner is the radius of
 * the buttons and of TaxiCard.
 */
val actionButtonHeight: Dp get() = ActionButtonHeight
val touchTargetMin: Dp get() = TouchTargetMin
val cardCorner: Dp get() = CardCorner
val dockCorner: Dp get() = DockCorner
