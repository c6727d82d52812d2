package ru.landetra.passenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.landetra.passenger.data.DiscountBalance

/** Скидка в нижней панели: выбранный процент или «Скидка», нажатие открывает выбор скидки. */
@Composable
fun DiscountBadge(balance: DiscountBalance, selected: Int, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = taxiSurfaceHigh,
        border = BorderStroke(1.dp, if (selected > 0) taxiGreen else taxiOutline),
    ) {
        Text(
            if (selected > 0) "−$selected%" else "Скидка до ${balance.applicablePercent}%",
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = if (selected > 0) taxiGreen else taxiMuted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Кнопка «адрес подачи по GPS» в поле «Откуда». */
@Composable
fun GpsFieldButton(enabled: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.size(touchTargetMin)) {
        Icon(
            Icons.Filled.MyLocation,
            contentDescription = "Адрес подачи по GPS",
            tint = if (enabled) taxiGreen else taxiMuted,
        )
    }
}
