/*
 * Shows a ride's chat screen, where the passenger exchanges text and voice messages with the
 * driver. The message list comes from ApiClient: it is loaded on entry, polled every few seconds
 * and extended backwards page by page when the top of the list comes into view. Sending text,
 * sending voice and loading older pages all append to or prepend to the same `messages` state, and
 * an error from any of them is shown in the one `error` slot. While recording, a tappable banner
 * replaces the input row, and tapping it stops the recording and sends it.
 */
package ru.landetra.passenger.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.RideChatMessage

private const val OFFLINE_NOTICE = "Нет связи — сообщение уйдёт, когда канал вернётся"

/**
 * The delay starts only after a refresh returns, so the polls run about 4 s plus the request time
 * apart, not on a fixed 4 s clock.
 */
private const val POLL_INTERVAL_MS = 4_000L

@Composable
fun RideChatScreen(
    api: ApiClient,
    rideId: String,
    peerTitle: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Keyed on rideId, so every piece of chat state starts over when the screen is shown for
    // another ride instead of carrying over the old ride's messages.
    var messages by remember(rideId) { mutableStateOf<List<RideChatMessage>>(emptyList()) }
    var draft by remember(rideId) { mutableStateOf("") }
    // Starts as the caller's title and is overwritten only when a list response carries a peer
    // name.
    var peerName by remember(rideId) { mutableStateOf(peerTitle) }
    var loading by remember(rideId) { mutableStateOf(true) }
    var sending by remember(rideId) { mutableStateOf(false) }
    var error by remember(rideId) { mutableStateOf<String?>(null) }
    // Старые сообщения догружаются страницами.
    var hasMore by remember(rideId) { mutableStateOf(false) }
    // Guards against starting a second older-page request while one is already running.
    var loadingOlder by remember(rideId) { mutableStateOf(false) }

    // Запись, проигрывание и озвучка голосовых сообщений.
    val recorder = remember(context) { VoiceMessageRecorder(context.applicationContext) }
    val player = remember(context) { VoiceMessagePlayer(context.applicationContext) }
    val reader = remember(context) { SpeechReader(context.applicationContext) }
    // Keyed on recorder, so all three audio helpers are released together when the screen leaves
    // composition or the context changes and new helpers are remembered.
    DisposableEffect(recorder) {
        onDispose {
            recorder.release()
            player.release()
            reader.release()
        }
    }
    // Запись дошла до предела длительности — отправляем записанное.
    recorder.setOnLimitReached { recorded ->
        if (!sending) {
            sending = true
            error = null
            scope.launch {
                try {
                    val sent = api.rideChatVoice(
                        rideId = rideId,
                        bytes = recorded.bytes,
                        mimeType = recorded.mimeType,
                        durationSec = recorded.durationSeconds,
                        transcript = null,
                    )
                    // The message the server returns is appended to the end, and the scroll effect
                    // below then moves the list to it.
                    messages = messages + sent
                } catch (cause: Throwable) {
                    // Unlike the manual send path, an error already on screen is kept here and the
                    // upload failure is dropped.
                    if (error == null) error = userFacingError(cause)
                } finally {
                    sending = false
                }
            }
        }
    }
    // Ошибку рекордера показываем, если другой ошибки нет, и сбрасываем её у рекордера.
    LaunchedEffect(recorder.errorMessage) {
        // Runs again each time the value read for the key changes. The recorder's message is
        // copied into `error` only when that slot is empty, and it is dismissed at the recorder in
        // every case, so it is not shown twice.
        val recordError = recorder.errorMessage
        if (recordError != null) {
            if (error == null) error = recordError
            recorder.dismissError()
        }
    }

    val recordPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            recorder.start()
        } else {
            error = "Без микрофона голосовое не записать"
        }
    }

    // Перечитывает чат поездки; ошибка показывается, только если сообщений ещё нет.
    suspend fun refresh() {
        // The spinner is shown only on the first load. Later polls refresh the list without
        // blanking it.
        if (messages.isEmpty()) loading = true
        try {
            val response = api.rideChatList(rideId)
            // Replaces the whole list with the response, so the newest server copy of each message
            // wins over whatever was appended locally.
            messages = response.items
            hasMore = response.hasMore
            response.peer?.name?.let { peerName = it }
            // A successful poll also clears any send or recording error that was on screen.
            error = null
        } catch (cause: Throwable) {
            // When messages are already shown, a failed poll changes nothing and the previous list
            // and error stay in place.
            if (messages.isEmpty()) {
                error = userFacingError(cause)
            }
        } finally {
            loading = false
        }
    }

    // Cancelled when rideId changes or the screen leaves composition. It refreshes at once and
    // then keeps polling until then.
    LaunchedEffect(rideId) {
        refresh()
        while (true) {
            delay(POLL_INTERVAL_MS)
            refresh()
        }
    }

    // Новое сообщение — прокручиваем список к концу.
    LaunchedEffect(messages.lastOrNull()?.id) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    fun sendText() {
        // Trimming means a draft of "  hi  " is sent as "hi", and a draft of only spaces is
        // ignored.
        val text = draft.trim()
        if (text.isEmpty() || sending) return
        sending = true
        error = null
        scope.launch {
            try {
                val sent = api.rideChatSend(rideId, text)
                messages = messages + sent
                // The draft is cleared only after a successful send, so the text stays in the
                // field for a retry when sending fails.
                draft = ""
            } catch (cause: Throwable) {
                error = userFacingError(cause)
            } finally {
                sending = false
            }
        }
    }

    // Во время записи нажатие останавливает её и отправляет голосовое; иначе — запускает запись.
    fun voiceButtonClick() {
        if (recorder.isRecording) {
            // A tap during an upload is ignored and recording continues, so two uploads never run
            // at once.
            if (sending) return
            val recorded = recorder.stop()
            // A null from stop() means no usable recording, and nothing is uploaded.
            if (recorded == null) {
                error = "Не удалось записать голосовое, попробуйте ещё раз"
                return
            }
            sending = true
            error = null
            scope.launch {
                try {
                    val sent = api.rideChatVoice(
                        rideId = rideId,
                        bytes = recorded.bytes,
                        mimeType = recorded.mimeType,
                        durationSec = recorded.durationSeconds,
                        transcript = null,
                    )
                    messages = messages + sent
                } catch (cause: Throwable) {
                    // Unlike the limit-reached path, this overwrites any error already shown.
                    error = userFacingError(cause)
                } finally {
                    sending = false
                }
            }
            return
        }
        // This path shows a message when the permission is missing. Only the mic icon inside the
        // text field asks for the permission.
        if (!hasMicrophonePermission(context)) {
            error = "Без микрофона голосовое не записать"
        } else {
            recorder.start()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(taxiBackground)
            .statusBarsPadding()
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .padding(end = 10.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(taxiSurfaceHigh)
                    .pressClick(onClick = { onClose() })
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text("Назад", color = taxiGreen, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            }
            Column {
                SectionTitle("Чат с водителем")
                Text(
                    peerName,
                    color = taxiMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // История переписки по поездке — новые сообщения внизу, список скроллится.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Three states: spinner while the first load runs with no messages, an empty-chat hint
            // once loading is done with none, otherwise the list.
            if (messages.isEmpty() && loading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = taxiYellow, strokeWidth = 3.dp)
                }
            } else if (messages.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Чат поездки пуст",
                        color = taxiMuted,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Напишите или наговорите водителю, где вас ждать, — он ответит здесь же.",
                        color = taxiMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Долистали до начала — догружаем страницу более старых сообщений.
                    val oldest = messages.firstOrNull()
                    // The zero-size "older" item is emitted at the top only while the server
                    // reports more history. Its effect runs when that item is composed, which
                    // happens when the user scrolls up to the start.
                    if (oldest != null && hasMore) {
                        item(key = "older") {
                            // Keyed on the oldest id, so after a page is prepended and the top
                            // item is composed again, the next page is requested from the new
                            // oldest message.
                            LaunchedEffect(oldest.id) {
                                if (!loadingOlder) {
                                    loadingOlder = true
                                    // Launched in the screen scope rather than the effect scope,
                                    // so the request keeps running if the item scrolls out of view
                                    // and the effect is cancelled.
                                    scope.launch {
                                        try {
                                            val response = api.rideChatList(
                                                rideId = rideId,
                                                beforeCreatedAt = oldest.createdAt,
                                            )
                                            // The page goes in front of the current list.
                                            // distinctBy keeps the first copy of each id, so a
                                            // message present in both keeps the version from the
                                            // page.
                                            messages = (response.items + messages).distinctBy { it.id }
                                            hasMore = response.hasMore
                                        } catch (cause: Throwable) {
                                            if (error == null) error = userFacingError(cause)
                                        } finally {
                                            loadingOlder = false
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Stable ids as keys keep each bubble's state tied to its message when older
                    // pages shift the positions.
                    items(messages, key = { it.id }) { message ->
                        RideChatBubble(message = message, player = player, reader = reader)
                    }
                }
            }
        }

        // One shared error line under the history, holding the last message set by any of the
        // paths above.
        error?.let { errorText ->
            Spacer(Modifier.height(6.dp))
            Text(errorText, color = taxiDanger, style = MaterialTheme.typography.bodyMedium)
        }

        // Reads isRecording during composition, so the banner takes the place of the whole input
        // row while a recording is in progress.
        if (recorder.isRecording) {
            // Идёт запись голосового — баннер с таймером; нажатие отправляет запись, текстовый ввод скрыт.
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(taxiDanger)
                    .pressClick(onClick = ::voiceButtonClick)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(imageVector = Icons.Filled.Mic, contentDescription = null, tint = Color.White)
                Spacer(Modifier.size(10.dp))
                Text(
                    "Идёт запись ${recorder.elapsedLabel()} — нажмите, чтобы отправить",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            Spacer(Modifier.height(8.dp))
            // Поле ввода с кнопкой микрофона, кнопка голосового и «Отправить».
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field takes all width left over by the two buttons, and its height is capped
                // just above the minimum touch target.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    TaxiField(
                        value = draft,
                        onValueChange = { draft = it },
                        label = "Сообщение",
                        enabled = !sending,
                        modifier = Modifier.heightIn(max = touchTargetMin + 16.dp),
                        trailingIcon = {
                            val micInteraction = remember { MutableInteractionSource() }
                            IconButton(
                                onClick = {
                                    if (!hasMicrophonePermission(context)) {
                                        // Without the permission, the system dialog is shown and
                                        // recording starts from the launcher callback once it is
                                        // granted.
                                        recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                    } else {
                                        recorder.start()
                                    }
                                },
                                modifier = Modifier.pressScale(micInteraction, enabled = !sending),
                                enabled = !sending,
                                interactionSource = micInteraction,
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Mic,
                                    contentDescription = "Голосовое сообщение",
                                    tint = taxiYellow,
                                )
                            }
                        },
                    )
                }
                Spacer(Modifier.size(6.dp))
                val voiceInteraction = remember { MutableInteractionSource() }
                // Outside recording this button only starts a recording. Stopping and sending
                // happen from the banner.
                IconButton(
                    onClick = ::voiceButtonClick,
                    modifier = Modifier
                        .size(touchTargetMin)
                        .clip(RoundedCornerShape(18.dp))
                        .background(taxiSurfaceHigh)
                        .pressScale(voiceInteraction, enabled = !sending),
                    enabled = !sending,
                    interactionSource = voiceInteraction,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Mic,
                        contentDescription = "Голосовое сообщение",
                        tint = taxiYellow,
                    )
                }
                Spacer(Modifier.size(6.dp))
                // isNotBlank matches sendText's trim check, so a draft of only spaces leaves the
                // button disabled instead of sending nothing.
                val canSend = draft.isNotBlank() && !sending
                SendButton(canSend = canSend, sending = sending, onClick = ::sendText)
            }
        }
    }
}

@Composable
private fun SendButton(canSend: Boolean, sending: Boolean, onClick: () -> Unit) {
    // Disabled whenever canSend is false, and canSend is false during sending, so the spinner
    // state below is never clickable.
    Button(
        onClick = onClick,
        enabled = canSend,
        modifier = Modifier.heightIn(min = touchTargetMin),
    ) {
        // The spinner takes the place of the label while a text or voice message is uploading.
        if (sending) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .size(18.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.onPrimary,
            )
        } else {
            Text("Отправить", fontWeight = FontWeight.Bold)
        }
    }
}
