package ru.landetra.passenger.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.ApiException
import ru.landetra.passenger.data.SessionStore

// Имя-заглушка «Пассажир» не считается настоящим именем.
private fun isUsableName(s: String?): Boolean =
    !s.isNullOrBlank() && !s.equals("Пассажир", ignoreCase = true)

// Сообщение на случай, если запрос кода обрывается с ошибкой сети.
private const val NETWORK_NOTICE = "Связь прерывается — нажмите кнопку ещё раз"

internal fun normalizePhone(s: String): String {
    val digits = s.filter { it.isDigit() }
    // Российский локальный формат 8XXXXXXXXXX (11 цифр, начинается с 8)
    // → переключаем префикс на +7, субскрайбер сохраняем как есть.
    return when {
        digits.startsWith("8") && digits.length == 11 -> "+7" + digits.drop(1)
        s.startsWith("+") -> "+$digits"
        else -> "+$digits"
    }
}

private fun openNotificationSettings(context: Context) {
    runCatching {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

@Composable
fun AuthScreen(api: ApiClient, session: SessionStore, onSignedIn: () -> Unit) {
    // Автоподстановка имени и телефона из последнего запроса кода.
    val name    = remember { mutableStateOf(session.lastName?.takeIf(::isUsableName) ?: session.displayName?.takeIf(::isUsableName) ?: "") }
    val phone   = remember { mutableStateOf(session.lastPhone ?: "+7") }
    val code    = remember { mutableStateOf("") }
    val hint    = remember { mutableStateOf("Введите имя и телефон — код подтверждения придёт уведомлением.") }
    // «register» по умолчанию, если ещё не входили с этого устройства.
    val mode    = remember { mutableStateOf(if (session.lastPhone.isNullOrBlank()) "register" else "login") }
    val error   = remember { mutableStateOf<String?>(null) }
    val codeSent = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    // Код показывается на экране, только когда уведомление показать не удалось.
    val codeOnScreen = remember { mutableStateOf<String?>(null) }
    // Пользователь запретил уведомления «навсегда» — предлагаем открыть настройки приложения.
    val permissionBlocked = remember { mutableStateOf(false) }
    // Действие, которое выполнить ПОСЛЕ ответа на системный запрос разрешения (POST_NOTIFICATIONS).
    val afterPermission = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Показ диалога подтверждения выхода из приложения.
    val showExit = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val activity = remember(ctx) { ctx.activityOrNull() }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val after = afterPermission.value
        afterPermission.value = null
        if (!granted && activity != null && CodePermission.isBlocked(activity)) permissionBlocked.value = true
        after?.invoke()
    }

    // Запрос кода через API. Вызывается либо сразу (разрешение не требуется), либо — после того,
    // как пользователь ответил на системный запрос (разрешить/запретить): тогда код приходит
    // уведомлением, а если его показать не удалось — выводится на экране.
    fun requestCode() {
        loading.value = true
        error.value = null
        permissionBlocked.value = false
        scope.launch {
            try {
                val normalized = normalizePhone(phone.value)
                val displayName = name.value.trim()
                val resp = withContext(Dispatchers.IO) { requestOtpResult(api, normalized, displayName) }
                // запомним телефон/фио для автоподстановки в следующий раз
                session.lastPhone = normalized
                if (name.value.isNotBlank()) session.lastName = name.value.trim()
                // Режим по ответу сервера: новый пользователь — регистрация, иначе вход.
                mode.value = if (resp.isNewUser) "register" else "login"
                // Код подставим в поле — пользователь больше не набирает его вручную.
                resp.code?.let { if (it.length == 4) code.value = it }
                val shown = resp.code?.let { CodeNotifier.show(ctx, it) } ?: false
                if (shown) {
                    // Код пришёл уведомлением — канал и разрешение работают. Не дублируем на экране.
                    codeOnScreen.value = null
                    hint.value = resp.hint
                } else {
                    // Уведомлений нет: код показываем на экране, а если уведомления запрещены — предлагаем открыть настройки.
                    codeOnScreen.value = resp.code
                    hint.value = "Уведомления недоступны — код показан на экране."
                    if (activity != null && CodePermission.isBlocked(activity)) permissionBlocked.value = true
                }
                codeSent.value = true
            } catch (e: ApiException) {
                error.value = e.message
            } catch (e: Exception) {
                error.value = NETWORK_NOTICE
            } finally {
                loading.value = false
            }
        }
    }

    fun submit() {
        if (codeSent.value) {
            // Шаг 2 — проверяем код и входим.
            loading.value = true
            error.value = null
            scope.launch { verifyAndSignIn(api, phone, code, name, { error.value = it }, { loading.value = it }, onSignedIn) }
        } else if (CodePermission.isRequired(ctx)) {
            // Шаг 1 — нужно разрешение на уведомления: запрашиваем его, и уже по ответу запрашиваем код.
            afterPermission.value = { requestCode() }
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Разрешение не нужно — сразу запрашиваем код.
            requestCode()
        }
    }

    // Системная кнопка «назад» на экране входа:
    // — если уже отправлен код, возвращаемся к шагу с телефоном (без потери данных);
    // — на первом шаге спрашиваем подтверждение «Выйти из приложения?».
    BackHandler {
        if (codeSent.value) {
            codeSent.value = false
            code.value = ""
            codeOnScreen.value = null
            error.value = null
        } else {
            showExit.value = true
        }
    }

    AuthReadable {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(taxiBackground)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            BrandHeader(title = if (mode.value == "register") "Регистрация пассажира" else "Вход пассажира")
            Spacer(Modifier.height(12.dp))
            Text(
                text = if (codeSent.value)
                    "Код подтверждения уже в уведомлении. Если его нет — он показан ниже крупным текстом."
                else
                    "Подтвердим номер кодом из уведомления в приложении — без SMS и звонков.",
                color = taxiMuted,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(22.dp))

            TaxiCard {
                AuthFields(session, name, phone, codeSent, code)
            }

            Spacer(Modifier.height(18.dp))
            Text(text = hint.value, color = taxiMuted, style = MaterialTheme.typography.bodyLarge)
            error.value?.let { e ->
                Spacer(Modifier.height(10.dp))
                Text(text = e, color = taxiDanger, style = MaterialTheme.typography.bodyLarge)
            }
            // Код выводим на экран, только когда уведомление показать не удалось:
            // тогда единственный путь получить код — здесь.
            codeOnScreen.value?.let { c ->
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Код подтверждения: $c",
                    color = taxiGreen,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // Пользователь однажды запретил уведомления — без «Открыть настройки» он бы
            // навсегда оставался с кодом на экране (системный диалог больше не появляется).
            if (permissionBlocked.value) {
                Spacer(Modifier.height(8.dp))
                TextButton(
                    onClick = { openNotificationSettings(ctx) },
                    modifier = Modifier.height(touchTargetMin),
                ) {
                    Text(
                        text = "Чтобы код приходил уведомлением, разрешите уведомления — открыть настройки",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            Spacer(Modifier.height(22.dp))

            val valid = phone.value.filter(Char::isDigit).length >= 10 && (!codeSent.value || code.value.length == 4)
            TaxiButton(
                text = if (codeSent.value) "Войти" else "Получить",
                enabled = valid,
                loading = loading.value,
                onClick = { submit() },
            )

            if (codeSent.value) {
                TextButton(onClick = { codeSent.value = false; code.value = ""; codeOnScreen.value = null }, modifier = Modifier.height(touchTargetMin)) {
                    Text(text = "Изменить номер", style = MaterialTheme.typography.bodyLarge)
                }
            } else {
                TextButton(
                    onClick = {
                        mode.value = if (mode.value == "register") "login" else "register"
                        name.value = ""
                    },
                    modifier = Modifier.height(touchTargetMin),
                ) {
                    val authToggleLabel = if (mode.value == "register") "Уже есть аккаунт? Войти" else "Нет аккаунта? Зарегистрируйтесь"
                    Text(text = authToggleLabel, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }

    // Подтверждение выхода из приложения.
    if (showExit.value) {
        ExitAppDialog(
            onExit = { showExit.value = false; exitApp(ctx) },
            onStay = { showExit.value = false },
        )
    }
}
