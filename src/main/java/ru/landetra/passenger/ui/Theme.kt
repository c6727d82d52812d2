/*
 * Defines the passenger app's dark look and how it scales: colors, text sizes, corner radii and
 * one factor that makes every dp and sp larger or smaller. TaxiTheme clamps the user's scale to
 * 0.5–1.3 and multiplies it by the screen fit from screenFitScale (1–1.2). It clamps the product
 * again, then provides a Density multiplied by it, with LocalUiScale and LocalAutoFitScale, around
 * MaterialTheme. AuthReadable, placed inside TaxiTheme, reads LocalUiScale and raises density
 * further only when that scale is below 0.95.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

// Стиль пассажирского приложения: цвета, типографика, радиусы, размеры зон нажатия
// и масштаб интерфейса.

/** Основной акцентный жёлтый (primary/secondary в схеме). */
val TaxiYellow = Color(0xFFFFD400)
val TaxiYellowSoft = Color(0xFFFFE066)
val TaxiGreen = Color(0xFF34D399)
val TaxiWait = Color(0xFFB3261E)
val TaxiWaitText = Color(0xFFB9F6CA)

/**
 * TaxiTheme uses this as onPrimary and onSecondary, the content color over the yellow accents.
 */
val TaxiBlack = Color(0xFF000000)
/** Общий тёмный фон (background в схеме). */
val TaxiBackground = Color(0xFF0B0B0C)

// Тёмная тема: поверхности, поля, обводки и приглушённый текст.
val TaxiSurface = Color(0xFF17181B)
/**
 * Of this group, TaxiTheme's scheme uses TaxiSurfaceHigh as surfaceVariant, TaxiOutline as
 * outline, TaxiDivider as outlineVariant and TaxiMuted as onSurfaceVariant.
 */
val TaxiSurfaceHigh = Color(0xFF25272C)
val TaxiField = Color(0xFF202329)
val TaxiFieldFocused = Color(0xFF2B3038)
val TaxiOutline = Color(0xFF5E656F)
val TaxiOutlineStrong = Color(0xFF7A828D)
val TaxiDivider = Color(0xFF31353C)
val TaxiMuted = Color(0xFFCFCFCF)
/** Цвет ошибки (error в схеме). */
val TaxiDanger = Color(0xFFFF6B6B)

// =====================================================================
// Масштаб интерфейса — множитель плотности: все размеры заданы в dp, и чем
// больше масштаб, тем крупнее рисуется каждый dp.
// =====================================================================

/** Масштаб интерфейса по умолчанию. */
const val UiScale = 0.85f

const val DockUiScale = 1.0f

/** Допустимый диапазон пользовательского масштаба. */
const val UiScaleMin = 0.50f

const val UiScaleMax = 1.30f

/** Нижняя граница масштаба для [AuthReadable]. */
const val AuthMinScale = 0.95f

/** Итоговый масштаб интерфейса, выставленный [TaxiTheme]. */
val LocalUiScale = staticCompositionLocalOf { UiScale }

/**
 * Множитель авто-подгона под экран (см. [screenFitScale]), который [TaxiTheme]
 * применил поверх пользовательского масштаба.
 */
val LocalAutoFitScale = staticCompositionLocalOf { 1.0f }

/**
 * Авто-подгон масштаба под размер экрана относительно эталона 360×780dp: берётся меньшее
 * из отношений по ширине и высоте, ограниченное диапазоном [AutoFitMin]–[AutoFitMax].
 * Для неизвестных (неположительных) размеров возвращает 1.
 */
fun screenFitScale(screenWidthDp: Int, screenHeightDp: Int): Float {
    if (screenWidthDp <= 0 || screenHeightDp <= 0) return 1f
    // Float division is required here: with Int operands, 411 / 360 would truncate to 1 instead of
    // giving about 1.142.
    val byWidth = screenWidthDp.toFloat() / ReferenceWidthDp
    val byHeight = screenHeightDp.toFloat() / ReferenceHeightDp
    // Worked cases: 411×891 gives 1.142 and 1.142, so about 1.142; 320×640 gives 0.889 and 0.821,
    // lifted to 1; 480×1000 gives 1.333 and 1.282, cut to 1.2.
    return min(byWidth, byHeight).coerceIn(AutoFitMin, AutoFitMax)
}

private const val ReferenceWidthDp = 360
private const val ReferenceHeightDp = 780
/**
 * A floor of 1 means the fit only enlarges; screens smaller than the reference keep the user's
 * scale as it is.
 */
private const val AutoFitMin = 1f
private const val AutoFitMax = 1.2f

/** Типографика приложения; размеры в sp масштабируются вместе с плотностью в [TaxiTheme]. */
val TaxiTextStyles = Typography(
    headlineLarge = TextStyle(fontSize = 30.sp, lineHeight = 36.sp, fontWeight = FontWeight.Black),
    headlineMedium = TextStyle(fontSize = 26.sp, lineHeight = 32.sp, fontWeight = FontWeight.Bold),
    headlineSmall = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold),
    titleLarge = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold),
    titleMedium = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold),
    titleSmall = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 19.sp, lineHeight = 26.sp),
    bodyMedium = TextStyle(fontSize = 17.sp, lineHeight = 24.sp),
    bodySmall = TextStyle(fontSize = 15.sp, lineHeight = 20.sp),
    labelLarge = TextStyle(fontSize = 19.sp, lineHeight = 24.sp, fontWeight = FontWeight.Bold),
    labelMedium = TextStyle(fontSize = 16.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
    labelSmall = TextStyle(fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold)
)

/** Высота главных кнопок действий. */
val ActionButtonHeight = 64.dp

/** Минимальная зона нажатия для маленьких кнопок. */
val TouchTargetMin = 56.dp

/** Радиус карточек (форма medium). */
val CardCorner = 20.dp

/** Радиус нижней панели и крупных окон (форма large). */
val DockCorner = 24.dp

/** Ограничение пользовательского значения масштаба диапазоном [UiScaleMin]–[UiScaleMax]. */
fun clampUiScale(value: Float): Float = value.coerceIn(UiScaleMin, UiScaleMax)

/**
 * Не даёт содержимому стать мельче [AuthMinScale]: если текущий масштаб меньше,
 * плотность пересчитывается так, чтобы итоговый масштаб был равен [AuthMinScale].
 */
@Composable
fun AuthReadable(content: @Composable () -> Unit) {
    // Outside any TaxiTheme this is the default 0.85, which is below AuthMinScale, so the content
    // is still enlarged.
    val uiScale = LocalUiScale.current
    if (uiScale >= AuthMinScale) {
        content()
        return
    }
    val density = LocalDensity.current
    // Example: effective scale 0.85 on a device density of 2.625 gives an incoming 2.231; the
    // factor 0.95 / 0.85 ≈ 1.118 brings it to about 2.494, which equals 2.625 × 0.95.
    val factor = AuthMinScale / uiScale
    val scaledDensity = Density(density.density * factor, density.fontScale * factor)
    // LocalUiScale becomes AuthMinScale, so a nested AuthReadable does not enlarge again;
    // LocalAutoFitScale keeps the value TaxiTheme set.
    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        LocalUiScale provides AuthMinScale,
        content = content
    )
}

/**
 * Wraps content in the app's MaterialTheme under a density scaled by user scale times screen fit;
 * any Float uiScale is accepted because it is clamped first.
 */
@Composable
fun TaxiTheme(
    uiScale: Float = UiScale,
    // true — применять авто-подгон под размер экрана, false — множитель подгона равен 1.
    autoFit: Boolean = true,
    content: @Composable () -> Unit
) {
    // This is the enclosing density; if an outer TaxiTheme or AuthReadable has already scaled it,
    // the new factor multiplies on top.
    val density = LocalDensity.current
    // Screen size comes from the configuration, not from LocalDensity, so the fit follows the
    // device screen and ignores any scaling already applied.
    val configuration = LocalConfiguration.current
    // Авто-подгон под экран поверх пользовательского масштаба.
    val fit = if (autoFit) screenFitScale(configuration.screenWidthDp, configuration.screenHeightDp) else 1f
    // Ограничиваем уже после умножения, чтобы итог не вышел за [UiScaleMin]–[UiScaleMax].
    val effective = (clampUiScale(uiScale) * fit).coerceIn(UiScaleMin, UiScaleMax)
    // Один множитель и для размеров, и для шрифтов.
    val scaledDensity = Density(density.density * effective, density.fontScale * effective)
    // Example: uiScale 0.85 on a 411×891dp screen gives fit ≈ 1.142 and effective ≈ 0.970; uiScale
    // 1.3 with fit 1.2 gives 1.56, which is clamped to 1.3. LocalAutoFitScale still receives the
    // unclamped fit.
    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        LocalUiScale provides effective,
        LocalAutoFitScale provides fit
    ) {
        // MaterialTheme sits inside the provider, so its components measure with the scaled
        // density; shapes copy the enclosing theme's shapes, so extraLarge keeps that theme's
        // value.
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = TaxiYellow,
                onPrimary = TaxiBlack,
                secondary = TaxiYellow,
                onSecondary = TaxiBlack,
                background = TaxiBackground,
                onBackground = Color.White,
                surface = TaxiSurface,
                onSurface = Color.White,
                surfaceVariant = TaxiSurfaceHigh,
                onSurfaceVariant = TaxiMuted,
                error = TaxiDanger,
                onError = Color.White,
                outline = TaxiOutline,
                outlineVariant = TaxiDivider
            ),
            shapes = MaterialTheme.shapes.copy(
                extraSmall = RoundedCornerShape(12.dp),
                small = RoundedCornerShape(14.dp),
                medium = RoundedCornerShape(CardCorner),
                large = RoundedCornerShape(DockCorner)
            ),
            typography = TaxiTextStyles,
            content = content
        )
    }
}
