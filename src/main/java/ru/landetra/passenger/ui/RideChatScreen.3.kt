/*
 * Handles the ride chat screen's actions: paging in older messages, sending text, recording and
 * uploading voice, playing voice messages, and building the list rows. Screen state lives in
 * MutableState holders passed in by the caller and is read and written through small helpers.
 * Network work runs on Dispatchers.IO inside coroutines launched on the caller's scope, and the
 * results are written back to state afterwards. The loadingMore and sending flags block
 * overlapping requests and are cleared in finally blocks. Every failure ends up in the shared
 * error state.
 */
package ru.landetra.passenger.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.ApiException
import ru.landetra.passenger.data.RideChatMessage

// Loads the page of messages older than the first one shown and merges it in front.
private fun loadMore(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    messages: MutableState<List<RideChatMessage>>,
    client: ApiClient,
    rideId: String,
    error: MutableState<String>,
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
            val inbox = withContext(Dispatchers.IO) { loadOlderPage(client, rideId, anchor) }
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
    error: MutableState<String>,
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
private fun onMicrophone(
    recorder: VoiceMessageRecorder,
    context: Context,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    client: ApiClient,
    rideId: String,
    messages: MutableState<List<RideChatMessage>>,
    error: MutableState<String>,
) {
    // A recording in progress is checked first, so a tap while recording stops it. The permission
    // check only runs when starting.
    when {
        recorder.isRecording() -> {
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
private fun playVoice(
    player: VoiceMessagePlayer,
    scope: CoroutineScope,
    client: ApiClient,
    rideId: String,
    error: MutableState<String>,
    message: RideChatMessage,
) {
    // Tapping the message whose id is playing stops it without downloading anything.
    if (player.playingId == message.id) {
        player.stop()
        return
    }
    scope.launch {
        val bytes = withContext(Dispatchers.IO) { loadVoiceBytes(client, rideId, message) }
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

private fun LazyListScope.historyItems(
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    messages: MutableState<List<RideChatMessage>>,
    scope: CoroutineScope,
    client: ApiClient,
    rideId: String,
    error: MutableState<String>,
    player: VoiceMessagePlayer,
    reader: SpeechReader,
) {
    // The header row has a fixed key, so it stays one stable item above the messages.
    item(key = "history") {
        historyHeaderContent(loadingMore, hasMore, messages, scope, client, rideId, error)
    }
    val list = readMessages(messages)
    // Rows are keyed by message id, so Compose keeps each row's identity when older pages are
    // merged in front. Lazy list keys must be unique, so duplicate ids would throw.
    items(list, key = { it.id }) { message ->
        MessageBubble(
            message = message,
            player = player,
            reader = reader,
            onPlayVoice = { playVoice(player, scope, client, rideId, error, message) },
        )
    }
}
