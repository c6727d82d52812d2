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
import android.content.Context
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.ApiException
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
    val messagesState = remember(rideId) { mutableStateOf<List<RideChatMessage>>(emptyList()) }
    var messages by messagesState
    val draftState = remember(rideId) { mutableStateOf("") }
    var draft by draftState
    // Starts as the caller's title and is overwritten only when a list response carries a peer
    // name.
    val peerNameState = remember(rideId) { mutableStateOf(peerTitle) }
    var peerName by peerNameState
    val loadingState = remember(rideId) { mutableStateOf(true) }
    var loading by loadingState
    val sendingState = remember(rideId) { mutableStateOf(false) }
    var sending by sendingState
    val errorState = remember(rideId) { mutableStateOf<String?>(null) }
    var error by errorState
    // Старые сообщения догружаются страницами.
    val hasMoreState = remember(rideId) { mutableStateOf(false) }
    var hasMore by hasMoreState
    // Guards against starting a second older-page request while one is already running.
    val loadingOlderState = remember(rideId) { mutableStateOf(false) }
    var loadingOlder by loadingOlderState

    // Запись, проигрывание и озвучка голосовых сообщений.
    val recorder = remember(context) { VoiceMessageRecorder(context.applicationContext) }
    val player = remember(context) { VoiceMessagePlayer(context.applicationContext) }
    val reader = remember(context) { SpeechReader(context.applicationContext) }
    // Keyed on recorder, so all three audio helpers are released together when the screen leaves
    // composition or the context changes and new helpers are remembered.
    DisposableEffect(recorder) {
        RideChatDisposable(recorder, player, reader)
    }
    // Запись дошла до предела длительности — отправляем записанное.
    recorder.onLimitReached = { recorded ->
        recorded?.let(RideChatVoiceUpload(scope, sendingState, api, rideId, errorState, messagesState))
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

    // Перечитывает чат поездки и отмечает его прочитанным; ошибка попадает в общую строку.
    suspend fun refresh() {
        // The spinner is shown only on the first load. Later polls refresh the list without
        // blanking it.
        if (messages.isEmpty()) loading = true
        refresh(api, rideId, messagesState, hasMoreState, peerNameState, errorState, loadingState)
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
            // Above the messages sit the «История» row and, while hasMore, the «older» item.
            listState.animateScrollToItem(messages.size + (if (hasMore) 1 else 0))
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
                                            val response = withContext(Dispatchers.IO) { rideChatPage(api, rideId, oldest) }
                                            // The page goes in front of the current list.
                                            // distinctBy keeps the first copy of each id, so a
                                            // message present in both keeps the version from the
                                            // page.
                                            messages = (response.messages + messages).distinctBy { it.id }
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
                    // The «История» row and the message bubbles.
                    RideChatListContent(messagesState, hasMoreState, loadingOlderState, scope, api, rideId, errorState, player, reader).invoke(this)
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
                    .pressClick(onClick = RideChatMicrophoneAction(recorder, context, scope, sendingState, api, rideId, messagesState, errorState))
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
                    onClick = RideChatMicrophoneAction(recorder, context, scope, sendingState, api, rideId, messagesState, errorState),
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
                SendButton(enabled = canSend, loading = sending, onSend = { sendText(scope, draftState, sendingState, api, rideId, messagesState, errorState) })
            }
        }
    }
}

/*
 * Keeps a ride chat's screen state in step with the server: one function posts a recorded voice
 * clip in the background, the other reloads messages and marks them read. Both write results into
 * MutableState holders the caller owns, clear the shared error on success or set it on failure,
 * and reset their busy flag in finally.
 */
/** Upload a recorded clip as a base64 voice message. */
internal fun uploadVoice(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    api: ApiClient,
    rideId: String,
    messages: MutableState<List<RideChatMessage>>,
    error: MutableState<String?>,
    audio: RecordedVoice,
) {
    // Setting the flag before launching means a second tap during an upload returns at once
    // instead of sending the clip twice.
    if (sending.value) return
    sending.value = true
    scope.launch {
        try {
            val b64 = Base64.encodeToString(audio.bytes, Base64.NO_WRAP)
            val saved = withContext(Dispatchers.IO) {
                uploadRideChatVoice(api, rideId, b64, audio)
            }
            // Appends the server's saved message, so the list shows what the server stored.
            messages.value = messages.value + saved
            error.value = null
        } catch (err: Exception) {
            // Only ApiException messages reach the user; any other failure shows the fixed offline
            // text.
            error.value = (err as? ApiException)?.message
                ?: OFFLINE_NOTICE
        } finally {
            sending.value = false
        }
    }
}

/** Reload the ride chat and mark it read when it has unread messages. */
private suspend fun refresh(
    api: ApiClient,
    rideId: String,
    messages: MutableState<List<RideChatMessage>>,
    hasMoreOut: MutableState<Boolean>,
    peerOut: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val inbox = withContext(Dispatchers.IO) { api.rideChat(rideId) }
        if (inbox.messages.isNotEmpty()) {
            messages.value = mergeRideChat(messages.value, inbox.messages)
            // OR-ing means that once hasMore is true, a later reply cannot reset it here.
            hasMoreOut.value = hasMoreOut.value || inbox.hasMore
        }
        inbox.peerName?.takeIf { it.isNotBlank() }?.let { peerOut.value = it }
        if (inbox.unreadCount > 0) {
            withContext(Dispatchers.IO) {
                // runCatching swallows a failed mark-read, so the refresh still counts as
                // successful and clears the error.
                runCatching { api.markRideChatRead(rideId) }
            }
        }
        error.value = null
    } catch (err: Exception) {
        error.value = (err as? ApiException)?.message
            ?: OFFLINE_NOTICE
    } finally {
        loading.value = false
    }
}

/*
 * Handles the ride chat screen's actions: paging in older messages, sending text, recording and
 * uploading voice, playing voice messages, and building the list rows. Screen state lives in
 * MutableState holders passed in by the caller and is read and written through small helpers.
 * Network work runs on Dispatchers.IO inside coroutines launched on the caller's scope, and the
 * results are written back to state afterwards. The loadingMore and sending flags block
 * overlapping requests and are cleared in finally blocks. Every failure ends up in the shared
 * error state.
 */
// Loads the page of messages older than the first one shown and merges it in front.
internal fun loadMore(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    messages: MutableState<List<RideChatMessage>>,
    client: ApiClient,
    rideId: String,
    error: MutableState<String?>,
) {
    // The flag is set before the coroutine launches, so a second call made before the first
    // finishes returns here.
    if (isLoadingMore(loadingMore) || !readHasMore(hasMore)) return
    // The oldest shown message is the paging anchor. An empty list returns before the flag is set,
    // so nothing stays locked.
    val anchor = readMessages(messages).firstOrNull() ?: return
    setLoadingMore(loadingMore, true)
    scope.launch {
        try {
            val inbox = withContext(Dispatchers.IO) { rideChatPage(client, rideId, anchor) }
            // The list is read again after the IO call so that messages added in the meantime,
            // such as a just-sent one, are kept. The older page is passed first to the merge.
            writeMessages(messages, mergeRideChat(inbox.messages, readMessages(messages)))
            setHasMore(hasMore, inbox.hasMore)
        } catch (e: Exception) {
            // An ApiException shows its own message, and any other exception shows fixed fallback
            // text.
            writeError(
                error,
                (e as? ApiException)?.message
                    ?: "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u2014 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0443\u0439\u0434\u0451\u0442, \u043a\u043e\u0433\u0434\u0430 \u043a\u0430\u043d\u0430\u043b \u0432\u0435\u0440\u043d\u0451\u0442\u0441\u044f"
            )
        } finally {
            // Clearing the flag in finally matters: if a failure or cancellation left it set, the
            // guard above would block paging for good.
            setLoadingMore(loadingMore, false)
        }
    }
}

@Suppress("LongParameterList")
private fun sendText(
    scope: CoroutineScope,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
    client: ApiClient,
    rideId: String,
    messages: MutableState<List<RideChatMessage>>,
    error: MutableState<String?>,
) {
    // The trimmed text is what gets sent, and a draft of only whitespace is ignored.
    val text = readDraft(draft).trim()
    if (text.isEmpty() || isSending(sending)) return
    setSending(sending, true)
    scope.launch {
        try {
            val message = withContext(Dispatchers.IO) { sendRideChatText(client, rideId, text) }
            // The draft is cleared only after a successful send, so a failed send leaves the text
            // in place for a retry.
            writeMessages(messages, readMessages(messages) + message)
            writeDraft(draft, "")
            writeError(error, null)
        } catch (e: Exception) {
            writeError(
                error,
                (e as? ApiException)?.message
                    ?: "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u2014 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0443\u0439\u0434\u0451\u0442, \u043a\u043e\u0433\u0434\u0430 \u043a\u0430\u043d\u0430\u043b \u0432\u0435\u0440\u043d\u0451\u0442\u0441\u044f"
            )
        } finally {
            setSending(sending, false)
        }
    }
}

@Suppress("LongParameterList")
internal fun onMicrophone(
    recorder: VoiceMessageRecorder,
    context: Context,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    client: ApiClient,
    rideId: String,
    messages: MutableState<List<RideChatMessage>>,
    error: MutableState<String?>,
) {
    // A recording in progress is checked first, so a tap while recording stops it. The permission
    // check only runs when starting.
    when {
        recorder.isRecording -> {
            // If finish returns null, nothing is uploaded.
            recorder.finish()?.let { uploadVoice(scope, sending, client, rideId, messages, error, it) }
        }

        hasMicrophonePermission(context) -> recorder.start()
        else -> writeError(
            error,
            "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d\u0443 \u2014 \u0438\u043d\u0430\u0447\u0435 \u0433\u043e\u043b\u043e\u0441\u043e\u0432\u043e\u0435 \u043d\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u0442\u044c"
        )
    }
}

// Tapping the message that is playing stops it; otherwise its audio is fetched and played.
internal fun playVoice(
    player: VoiceMessagePlayer,
    scope: CoroutineScope,
    client: ApiClient,
    rideId: String,
    error: MutableState<String?>,
    message: RideChatMessage,
) {
    // Tapping the message whose id is playing stops it without downloading anything.
    if (player.playingId == message.id) {
        player.stop()
        return
    }
    scope.launch {
        val bytes = withContext(Dispatchers.IO) { rideChatVoiceBytes(client, rideId, message) }
        // A null result from the download is reported as an error rather than played.
        if (bytes != null) {
            player.toggle(message.id, bytes)
        } else {
            writeError(
                error,
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c \u2014 \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0441\u0432\u044f\u0437\u044c"
            )
        }
    }
}

internal fun LazyListScope.historyItems(
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    messages: MutableState<List<RideChatMessage>>,
    scope: CoroutineScope,
    client: ApiClient,
    rideId: String,
    error: MutableState<String?>,
    player: VoiceMessagePlayer,
    reader: SpeechReader,
) {
    // The header row has a fixed key, so it stays one stable item above the messages.
    val historyItem = RideChatHistoryItem(loadingMore, hasMore, messages, scope, client, rideId, error)
    item(key = "history") { historyItem(this) }
    val list = readMessages(messages)
    // Rows are keyed by message id, so Compose keeps each row's identity when older pages are
    // merged in front. Lazy list keys must be unique, so duplicate ids would throw.
    items(
            count = list.size,
            key = RideChatItemKey({ it.id }, list),
            contentType = RideChatItemContentType(RideChatNoContentType, list),
            itemContent = RideChatItemContent(list, player, reader, scope, client, rideId, error).let { row -> { index -> row(this, index) } },
)
}

// Доступ к состояниям экрана, которые RideChatScreen передаёт в обработчики выше.
private fun readMessages(state: MutableState<List<RideChatMessage>>): List<RideChatMessage> = state.value
private fun writeMessages(state: MutableState<List<RideChatMessage>>, value: List<RideChatMessage>) { state.value = value }
private fun readDraft(state: MutableState<String>): String = state.value
private fun writeDraft(state: MutableState<String>, value: String) { state.value = value }
private fun isSending(state: MutableState<Boolean>): Boolean = state.value
private fun setSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isLoadingMore(state: MutableState<Boolean>): Boolean = state.value
private fun setLoadingMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readHasMore(state: MutableState<Boolean>): Boolean = state.value
private fun setHasMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }

// Текст ошибки для экрана: сообщение сервера, иначе OFFLINE_NOTICE.
private fun userFacingError(cause: Throwable): String = (cause as? ApiException)?.message ?: OFFLINE_NOTICE

/*
 * Renders one ride-chat message as a bubble whose alignment and colors depend on whether the
 * passenger sent it. The text body and the voice-note row each appear only when the message has
 * them, so a bubble can show either, both or neither between the sender and time labels. The
 * bubble holds no playback state: the caller passes isPlaying and isListening and receives taps
 * through onAudioClick and onListenClick.
 */
// Chat bubble: sender label, the optional text body with a listen action,
// the optional voice-note row, and the time label.
@Composable
internal fun RideChatBubble(
    message: RideChatMessage,
    isPlaying: Boolean,
    isListening: Boolean,
    onAudioClick: () -> Unit,
    onListenClick: () -> Unit,
) {
    // Read once and reused for alignment, background and every text color, so passenger and driver
    // styling always switch together.
    val fromPassenger = message.isFromPassenger
    // The full-width row lets the arrangement push the bubble to the end edge for passenger
    // messages and to the start edge for driver messages.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (fromPassenger) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Width is capped at 320 dp, so long text wraps inside the bubble instead of spanning the
        // row; background comes before padding so the padding sits inside the colored shape.
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(if (fromPassenger) taxiYellow else taxiSurfaceHigh, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Text(
                text = if (fromPassenger) "Вы" else "Водитель",
                color = if (fromPassenger) taxiBlack else taxiGreen,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
            // A blank body, such as whitespace only, hides both the text and its listen action,
            // leaving a voice-only bubble.
            if (message.body.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = message.body,
                    color = if (fromPassenger) taxiBlack else Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(4.dp))
                // The wording switches while isListening is true, but the same onListenClick fires
                // in both states, so the caller decides whether to start or stop. Clip comes
                // before pressClick so the press area follows the rounded corners.
                Text(
                    text = if (isListening) "Стоп" else "Прослушать",
                    color = if (fromPassenger) Color(0xFF4A4A1A) else taxiGreen,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .pressClick(onClick = { onListenClick() })
                        .padding(horizontal = 2.dp, vertical = 2.dp),
                )
            }
            // Only hasAudio controls this row, and audioLabel is shown as it stands after the idle
            // or playing prefix.
            if (message.hasAudio) {
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (fromPassenger) taxiBlack else taxiSurface)
                        .pressClick(onClick = { onAudioClick() })
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Icon and content description both follow isPlaying, so screen readers hear
                    // the stop wording while the note plays.
                    Icon(
                        imageVector = if (isPlaying) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "Остановить" else "Прослушать голосовое",
                        modifier = Modifier.size(22.dp),
                        tint = taxiGreen,
                    )
                    Spacer(Modifier.size(6.dp))
                    Text(
                        text = if (isPlaying) "Играет ${message.audioLabel}" else "Голосовое ${message.audioLabel}",
                        color = taxiGreen,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // The time label is always shown last, whatever content the message carries.
            Spacer(Modifier.height(3.dp))
            Text(
                text = message.timeLabel,
                color = if (fromPassenger) Color(0xFF4A4A1A) else taxiMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/*
 * Draws parts of a ride chat screen and merges message lists. HistoryRow and SendButton both check
 * loading first, so a spinner replaces their normal content while a request runs. HistoryRow
 * otherwise shows either a tappable "История" label or a plain "Начало переписки" label.
 * mergeRideChat combines two message lists into one without repeated ids.
 */
@Composable
internal fun HistoryRow(
    hasHistory: Boolean,
    loading: Boolean,
    onHistoryClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Loading is checked before hasHistory, so the clickable label is hidden while history
        // loads and onHistoryClick cannot fire again until loading ends.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = taxiYellow,
                strokeWidth = 3.dp
            )
        } else if (hasHistory) {
            // The modifier order is clip, then pressClick, then padding, so the tap area and
            // rounded clip include the 10/4 dp padding around the text.
            Text(
                text = "История",
                color = taxiGreen,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .pressClick { onHistoryClick() }
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            )
        } else {
            // This branch runs only when not loading and there is no history, and this label has
            // no click handler.
            Text(
                text = "Начало переписки",
                color = taxiMuted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
private fun SendButton(
    enabled: Boolean,
    loading: Boolean,
    onSend: () -> Unit
) {
    // The source is remembered so Button and pressScale share one instance across recompositions
    // and react to the same presses.
    val interactionSource = remember { MutableInteractionSource() }
    // Enabled is also false while loading, so onSend cannot run again while a send is in progress.
    Button(
        onClick = onSend,
        enabled = enabled && !loading,
        modifier = Modifier
            .height(actionButtonHeight)
            .widthIn(min = actionButtonHeight)
            .pressScale(interactionSource, enabled = enabled && !loading),
        interactionSource = interactionSource,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = taxiYellow,
            contentColor = taxiBlack,
            disabledContainerColor = Color(0xFF4A4A4A),
            disabledContentColor = Color(0xFF9A9A9A)
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.height(26.dp),
                color = taxiBlack,
                strokeWidth = 3.dp
            )
        } else {
            // The tint depends only on enabled, because this branch runs only when not loading,
            // and the disabled grey matches disabledContentColor.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = "Отправить",
                modifier = Modifier.height(30.dp),
                tint = if (enabled) taxiBlack else Color(0xFF9A9A9A)
            )
        }
    }
}

// Joins both lists in order and keeps only the first message for each id.
private fun mergeRideChat(older: List<RideChatMessage>, newer: List<RideChatMessage>): List<RideChatMessage> {
    // Both collections are sized to the combined count, so neither has to grow during the loop.
    val seen = HashSet<String>(older.size + newer.size)
    val merged = ArrayList<RideChatMessage>(older.size + newer.size)
    (older + newer).forEach { message ->
        if (seen.add(message.id)) {
            // A message is added only when seen.add returns true, so on a repeated id the older
            // copy wins, and for example older [a, b] with newer [b, c] gives [a, b(older), c].
            merged.add(message)
        }
    }
    return merged
}
