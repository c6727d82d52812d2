/*
 * Renders a passenger profile screen that scrolls as one column: a share card, an identity card
 * with an avatar letter and the accumulated discount, a cash payment note, an interface size
 * slider, a regional offline map card, and Done and logout buttons. The screen holds no data of
 * its own: values arrive as parameters and every action leaves through a callback. The caller
 * therefore owns the scale and must pass the changed value back for the slider to move. Only the
 * app update card keeps state: it asks the server for a newer version and downloads it. The note
 * about automatic sizing reads LocalAutoFitScale and LocalUiScale from the composition rather than
 * from parameters.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import ru.landetra.passenger.data.AppUpdater
import ru.landetra.passenger.data.UpdateInfo

/**
 * Apart from the remembered scroll position, nothing here is stored between recompositions. If
 * onScaleChange does not lead to a recomposition with the new scale, the slider thumb returns to
 * the old value.
 */
@Composable
fun ProfileScreen(
    name: String,
    phone: String,
    discountPercent: Int,
    scale: Float,
    onScaleChange: (Float) -> Unit,
    onOpenOfflineMap: () -> Unit,
    onShareApp: () -> Unit,
    onBack: () -> Unit,
    onLogout: () -> Unit
) {
    // The label, the slider and the percentage all use the clamped value, so a scale outside the
    // allowed range is never shown. As an example, a clamped scale of 0.85 gives percent 85, and
    // 1.125 gives 112.5, which roundToInt turns into 113.
    val clampedScale = clampUiScale(scale)
    val percent = (clampedScale * 100f).roundToInt()
    // autoFit and effectivePercent describe the scale the surrounding tree actually applies, which
    // can differ from the user's choice. For example, a LocalUiScale of 0.92 gives an
    // effectivePercent of 92.
    val autoFit = LocalAutoFitScale.current
    val effectivePercent = (LocalUiScale.current * 100f).roundToInt()
    // A name that is empty or only whitespace falls back to a default word, and that word then
    // supplies both the title and the avatar letter.
    val displayName = name.ifBlank { "Пассажир" }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(taxiBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BrandHeader("Профиль")
        Spacer(Modifier.height(16.dp))

        TaxiCard {
            Text(
                "Поделиться с другом или родственником",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Покажите знакомому QR-код или отправьте ссылку — он установит CityRide и сможет вызвать такси.",
                color = taxiMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(12.dp))
            TaxiButton(text = "Поделиться", onClick = onShareApp)
        }

        Spacer(Modifier.height(20.dp))

        TaxiCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(taxiYellow, RoundedCornerShape(18.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The avatar shows the first character of the display name in upper case, so
                    // "анна" shows "А".
                    Text(
                        text = displayName.firstOrNull()?.toString()?.uppercase() ?: "П",
                        color = taxiBlack,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                // weight(1f) gives the name and phone the width left over after the 56 dp avatar
                // and the 14 dp gap, so long text cannot squeeze the avatar.
                Column(Modifier.weight(1f)) {
                    Text(
                        displayName,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        phone,
                        color = taxiMuted,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            TaxiSeparator()
            Spacer(Modifier.height(12.dp))
            // A discountPercent above zero selects green text that shows the number, so 3 displays
            // "3%". Zero or a negative value selects muted text that explains the discount grows
            // by 1% per ride.
            Text(
                if (discountPercent > 0)
                    "Накопительная скидка: $discountPercent%"
                else
                    "Накопительная скидка: пока 0% (по 1% за поездку)",
                color = if (discountPercent > 0) taxiGreen else taxiMuted,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        Spacer(Modifier.height(20.dp))
        SectionTitle("Оплата")
        Spacer(Modifier.height(10.dp))
        TaxiCard {
            Text("💵 Наличными по тарифу водителя", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(4.dp))
            Text("Приложение не списывает деньги. Платите водителю при посадке — сумма видна до поездки. Списывается только накопительная скидка, которую водитель учитывает при взимании.", color = taxiMuted, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(20.dp))
        SectionTitle("Настройки")
        Spacer(Modifier.height(10.dp))
        TaxiCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Размер интерфейса",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    "$percent%",
                    color = taxiGreen,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
            }
            Spacer(Modifier.height(4.dp))
            // Each value the slider reports is clamped again before onScaleChange receives it.
            // valueRange only limits how far the thumb can travel.
            Slider(
                value = clampedScale,
                onValueChange = { onScaleChange(clampUiScale(it)) },
                valueRange = UiScaleMin..UiScaleMax
            )
            // The sentence about automatic sizing is added only when autoFit is not exactly 1f.
            // For example, an autoFit of 0.9 adds the sentence with the current effectivePercent,
            // and an autoFit of 1f adds an empty string.
            Text(
                "Двигайте ползунок, пока текст и кнопки не станут удобными." +
                        if (autoFit == 1f) "" else " Размер автоматически подстроен под экран телефона — сейчас $effectivePercent%.",
                color = taxiMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.height(12.dp))
        TaxiCard {
            Text(
                "Карта регионов",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Скачайте карту вашего региона в память телефона — маршрут будет работать даже без сети.",
                color = taxiMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(12.dp))
            TaxiSecondaryButton(text = "Скачать", onClick = onOpenOfflineMap)
        }
        // Карточка обновления появляется, только когда сервер предлагает версию новее этой.
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val update = remember { mutableStateOf<UpdateInfo?>(null) }
        val downloading = remember { mutableStateOf(false) }
        val updateError = remember { mutableStateOf<String?>(null) }
        LaunchedEffect(Unit) { update.value = runCatching { AppUpdater.check(context) }.getOrNull() }
        update.value?.let { info ->
            Spacer(Modifier.height(12.dp))
            TaxiCard {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Доступна версия ${info.versionName}", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                    TextButton(enabled = !downloading.value, onClick = {
                        downloading.value = true
                        updateError.value = null
                        scope.launch { downloadUpdate(context, info, downloading, updateError) }
                    }) { UpdateButtonLabel(downloading) }
                }
                updateError.value?.let { TaxiDangerBodyText(it) }
            }
        }

        Spacer(Modifier.height(24.dp))
        // The Done button only calls onBack and has no other effect on this screen.
        TaxiButton(text = "Готово", onClick = onBack)
        Spacer(Modifier.height(10.dp))
        // Logout is a plain Button with a transparent container and a taxiDanger outline. It uses
        // the same touchTargetMin height and cardCorner shape as the other buttons, so it keeps
        // their size while looking different.
        Button(
            onClick = onLogout,
            modifier = Modifier
                .fillMaxWidth()
                .height(touchTargetMin),
            shape = RoundedCornerShape(cardCorner),
            border = BorderStroke(1.dp, taxiDanger),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = taxiDanger)
        ) {
            Text("Выйти из аккаунта", fontWeight = FontWeight.Bold)
        }
        // The bottom spacer keeps the logout button clear of the screen edge at the end of the
        // scroll.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Downloads the update via AppUpdater and installs it, or opens the install-permission settings
 * with a message in error when installing is not allowed; downloading is reset on every path.
 */
private suspend fun downloadUpdate(
    context: Context,
    info: UpdateInfo,
    downloading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        val file = AppUpdater.download(context, info)
        downloading.value = false
        if (!AppUpdater.canInstallPackages(context)) {
            error.value =
                "Разрешите установку из этого источника и нажмите «Обновить» ещё раз"
            AppUpdater.openInstallPermissionSettings(context)
            // Install only happens on a later call, after permission is granted.
            return
        }
        AppUpdater.install(context, file)
    } catch (e: Exception) {
        downloading.value = false
        error.value = e.message ?: "Не удалось скачать обновление"
    }
}

/**
 * Shows the update button's label, picked by whether downloading is true, in taxiGreen with the
 * theme's labelLarge style.
 */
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

/**
 * Renders the given string as bodyLarge text tinted with taxiDanger, with 14 dp of padding on all
 * four sides.
 */
@Composable
private fun TaxiDangerBodyText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(14.dp),
        color = taxiDanger,
        style = MaterialTheme.typography.bodyLarge,
    )
}
