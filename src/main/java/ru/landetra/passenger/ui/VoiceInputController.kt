/*
 * Wraps the platform SpeechRecognizer in Compose-observable state. start() builds a free-form
 * recognition intent, creates the recognizer on first use and arms a timeout. The listener
 * callbacks then update isListening, partialText and errorMessage until onResults hands the
 * trimmed top hypothesis to onResult. Three private flags let the listener tell a user stop or an
 * internal restart apart from a real failure. A real failure destroys the recognizer so that the
 * next start() creates a new one, and release() must be called when the owner goes away, since it
 * cancels the pending timeout and destroys the engine.
 */
package ru.landetra.passenger.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Распознавание речи через встроенный Android SpeechRecognizer.
 */
class VoiceInputController(
    private val context: Context,
    private val onResult: (String) -> Unit,
) {
    var isListening by mutableStateOf(false)
        private set

    var partialText by mutableStateOf("")
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    private var recognizer: SpeechRecognizer? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set when start() cancels a running session, so that the ERROR_CLIENT and the end of speech
     * caused by that cancel do not end the new session.
     */
    private var restarting = false
    /**
     * Set by stop(); the next onError is then treated as the expected end and produces no message.
     */
    private var stoppedByUser = false
    /**
     * Becomes true only in onReadyForSpeech; the watchdog uses it to detect an engine that never
     * got ready.
     */
    private var sessionAlive = false

    /**
     * Posted 4000 ms after each successful startListening; if onReadyForSpeech has not fired by
     * then while still listening, the session fails and the recognizer is rebuilt.
     */
    private val readyWatchdog = Runnable {
        if (!sessionAlive && isListening) {
            failSession("Распознавание не отвечает — попробуйте ещё раз")
        }
    }

    fun toggle() {
        if (isListening) stop() else start()
    }

    fun start(prompt: String = DEFAULT_PROMPT) {
        errorMessage = null
        partialText = ""

        // Checked before engine(), so no recognizer is created on a device without a recognition
        // service.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            errorMessage = "На этом устройстве нет распознавания речи"
            return
        }

        // Returns the cached recognizer or creates one; it is null only when creation threw.
        val engine = engine() ?: run {
            errorMessage = "Не удалось запустить распознавание речи"
            return
        }

        // The running session is cancelled and the same recognizer is reused for the new intent.
        if (isListening) {
            restarting = true
            runCatching { engine.cancel() }
        }

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, VOICE_LANGUAGE)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, VOICE_LANGUAGE)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
            putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
        }

        // The flags are reset before startListening so that callbacks from the new session see a
        // clean state.
        stoppedByUser = false
        sessionAlive = false
        isListening = true

        // On failure, recreate() destroys the recognizer, so the next start() builds a new one.
        val started = runCatching { engine.startListening(intent) }
        if (started.isFailure) {
            isListening = false
            restarting = false
            errorMessage = "Не удалось включить микрофон"
            recreate()
            return
        }

        // Removing first keeps only one watchdog pending when start() is called again.
        cancelWatchdog()
        main.postDelayed(readyWatchdog, READY_TIMEOUT_MS)
    }

    /**
     * Does nothing when not listening. stopListening lets the engine finish, so onResults may
     * still deliver text, while an onError after it is swallowed because stoppedByUser is set.
     */
    fun stop() {
        if (!isListening) return
        stoppedByUser = true
        restarting = false
        isListening = false
        sessionAlive = false
        partialText = ""
        cancelWatchdog()
        runCatching { recognizer?.stopListening() }
    }

    fun dismissError() {
        errorMessage = null
    }

    fun onPermissionDenied() {
        errorMessage = "Разрешите доступ к микрофону — иначе адрес не назвать"
    }

    /**
     * Unlike stop(), this cancels and destroys the engine and clears every flag but leaves
     * errorMessage as it is; a later start() creates a new recognizer.
     */
    fun release() {
        cancelWatchdog()
        runCatching { recognizer?.cancel() }
        runCatching { recognizer?.destroy() }
        recognizer = null
        isListening = false
        restarting = false
        stoppedByUser = false
        sessionAlive = false
        partialText = ""
    }

    /**
     * The listener is attached only here, at creation, so every recognizer this class uses reports
     * to the same callbacks.
     */
    private fun engine(): SpeechRecognizer? {
        recognizer?.let { return it }
        val created = runCatching { SpeechRecognizer.createSpeechRecognizer(context) }
            .getOrNull()
            ?: return null
        created.setRecognitionListener(listener)
        recognizer = created
        return created
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            sessionAlive = true
            cancelWatchdog()
            errorMessage = null
            partialText = ""
        }

        override fun onBeginningOfSpeech() = Unit

        override fun onRmsChanged(rmsdB: Float) = Unit

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onPartialResults(partialResults: Bundle?) {
            // Only the first hypothesis is shown; a bundle without results keeps the previous
            // partial text.
            partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.let { partialText = it }
        }

        override fun onEndOfSpeech() {
            // During a restart, the old session's end of speech must not switch the new session
            // off.
            if (restarting) return
            isListening = false
        }

        override fun onError(error: Int) {
            partialText = ""
            cancelWatchdog()

            // Order matters: this check comes first, so even an ERROR_CLIENT after stop() stays
            // silent.
            if (stoppedByUser) {
                stoppedByUser = false
                isListening = false
                sessionAlive = false
                return
            }

            // A cancel() issued during restart reports ERROR_CLIENT; ignore it.
            if (error == SpeechRecognizer.ERROR_CLIENT && restarting) {
                restarting = false
                return
            }

            // Any other error, for example ERROR_NETWORK, ends the session, shows its message and
            // discards the recognizer.
            isListening = false
            sessionAlive = false
            errorMessage = describeError(error)
            recreate()
        }

        // All flags are cleared first, so a result from any session, including one stopped by the
        // user, ends listening.
        override fun onResults(results: Bundle?) {
            cancelWatchdog()
            isListening = false
            stoppedByUser = false
            restarting = false
            sessionAlive = false
            partialText = ""

            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.trim()

            // A blank or missing top result gets the same message as ERROR_NO_MATCH, and onResult
            // is not called.
            if (text.isNullOrBlank()) {
                errorMessage = "Речь не распознана — повторите"
            } else {
                errorMessage = null
                onResult(text)
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    /**
     * Used only by the watchdog; sessionAlive is cleared inside recreate().
     */
    private fun failSession(message: String) {
        isListening = false
        restarting = false
        stoppedByUser = false
        partialText = ""
        errorMessage = message
        recreate()
    }

    /**
     * Cancel runs before destroy, each guarded, so even a throwing engine ends with recognizer set
     * to null.
     */
    private fun recreate() {
        cancelWatchdog()
        runCatching { recognizer?.cancel() }
        runCatching { recognizer?.destroy() }
        recognizer = null
        sessionAlive = false
    }

    private fun cancelWatchdog() {
        main.removeCallbacks(readyWatchdog)
    }

    /**
     * The network, network-timeout and server codes share one message, as do no-match and
     * speech-timeout; any unknown code gets the generic text.
     */
    private fun describeError(code: Int): String =
        when (code) {
            SpeechRecognizer.ERROR_AUDIO -> "Ошибка микрофона"
            SpeechRecognizer.ERROR_CLIENT -> "Распознавание прервано"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Разрешите доступ к микрофону"
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            SpeechRecognizer.ERROR_SERVER,
            -> "Сервис распознавания недоступен — проверьте интернет"
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
            -> "Речь не распознана — повторите"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Микрофон занят — попробуйте ещё раз"
            else -> "Не удалось распознать речь"
        }

    private companion object {
        /**
         * Passed as both the language and the language preference of the intent.
         */
        const val VOICE_LANGUAGE = "ru-RU"
        const val DEFAULT_PROMPT = "Назовите адрес"
        const val READY_TIMEOUT_MS = 4000L
    }
}
