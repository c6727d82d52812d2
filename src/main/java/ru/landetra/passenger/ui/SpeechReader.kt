/*
 * Speaks one text at a time in Russian through its own TextToSpeech engine and exposes speakingId
 * as Compose state, so the UI can tell which item is playing. toggle starts or stops playback by
 * id. A request made before the engine is ready is kept and replayed from the init callback.
 * Listener callbacks clear speakingId when its utterance finishes or fails, and a failed engine
 * start drops the waiting request.
 */
package ru.landetra.passenger.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Озвучивание текста фраз/сообщений (TextToSpeech, русский язык).
 * Запуск новой фразы прерывает предыдущую, чтобы голоса не накладывались.
 */
class SpeechReader(context: Context) {

    private val appContext = context.applicationContext
    private var engine: TextToSpeech? = null

    @Volatile private var ready = false
    /**
     * Only the last request made before readiness is kept, as (id, text).
     */
    private var pending: Pair<String, String>? = null

    /** id реплики, которая сейчас звучит или ждёт движка (null — тишина). */
    var speakingId by mutableStateOf<String?>(null)
        private set

    init {
        engine = TextToSpeech(appContext) { status ->
            ready = status == TextToSpeech.SUCCESS && engine != null
            if (ready) {
                runCatching { engine?.language = Locale("ru", "RU") }
                engine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit
                    override fun onDone(utteranceId: String?) { if (speakingId == utteranceId) speakingId = null }
                    @Deprecated("Сигнатура для API ниже 21 — ниже нашей минимальной версии.")
                    override fun onError(utteranceId: String?) { if (speakingId == utteranceId) speakingId = null }
                    override fun onError(utteranceId: String?, errorCode: Int) { if (speakingId == utteranceId) speakingId = null }
                })
                pending?.let { (id, text) ->
                    pending = null
                    speak(id, text)
                }
            } else {
                // Движок не поднялся — ожидающая фраза не прозвучит.
                stop()
            }
        }
    }

    /** Тот же id — стоп, иной — запустить (перебивая текущее). */
    fun toggle(id: String, text: String) {
        // The comparison also catches a request that is still pending, and stop discards it.
        if (speakingId == id) {
            stop()
        } else {
            speak(id, text)
        }
    }

    private fun speak(id: String, text: String) {
        // Blank text leaves both the current speech and speakingId unchanged.
        if (text.isBlank()) return
        val e = engine
        if (ready && e != null) {
            speakingId = id
            // QUEUE_FLUSH cuts off the previous utterance; the caller's id becomes the utterance
            // id reported back to the listener.
            e.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
        } else {
            // Движок ещё не поднялся — запомним и озвучим, когда станет готов.
            pending = id to text
            // Set right away so the UI marks the item as playing while the engine starts.
            speakingId = id
        }
    }

    fun stop() {
        pending = null
        speakingId = null
        runCatching { engine?.stop() }
    }

    fun shutdown() {
        stop()
        runCatching { engine?.shutdown() }
        engine = null
        ready = false
    }
}
