/*
 * Plays a notification sound with a vibration pulse for events, and speaks lists of text segments
 * through one shared TextToSpeech engine, each segment with its own tone and trailing pause. speak
 * bumps a generation counter and either starts the first segment or parks the list until the
 * engine's init callback fires. The progress listener then chains the segments on the main
 * handler. Utterance ids of the form "generation:index" let callbacks from a superseded phrase, or
 * from before shutdown, be dropped.
 */
package ru.landetra.passenger.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice

/**
 * Лёгкая обратная связь: короткий звук уведомления с вибрацией при важном событии
 * и озвучивание фраз (TextToSpeech; при ошибке движка тихо ничего не произносит).
 */
object SoundNotifier {

    // Состояние TTS-движка.
    private var tts: TextToSpeech? = null
    /**
     * Set only by the engine init callback; while it is false, speak stores segments in
     * pendingSegments instead.
     */
    private var ttsReady = false
    private var ttsVoice: Voice? = null
    /**
     * Keeps just the latest list requested before readiness; a newer speak overwrites it.
     */
    private var pendingSegments: List<VoiceSegment>? = null
    /**
     * Carries the pauses between segments; speak and shutdown remove every callback queued on it.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Ringtone failures are swallowed by runCatching, and the vibration still runs afterwards.
     */
    fun notifyEvent(context: Context, vibrateMs: Long = 250L) {
        runCatching {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val ringtone = RingtoneManager.getRingtone(context, uri)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build()
            }
            ringtone.play()
        }
        vibrate(context, vibrateMs)
    }

    fun speak(context: Context, phrase: String) = speak(context, listOf(VoiceSegment(phrase)))

    /**
     * Говорит фразы одну за другой, выдерживая паузу после каждого сегмента;
     * голос подбирается под тон сегмента.
     */
    fun speak(context: Context, segments: List<VoiceSegment>) {
        // If every segment is blank, the current speech is left untouched.
        val clean = segments.filter { it.text.isNotBlank() }
        if (clean.isEmpty()) return
        // Новая фраза сбрасывает недосказанное и отменяет отложенные паузы.
        val generation = synchronized(this) {
            // Incremented under the lock so concurrent calls get distinct values, e.g. 3 then 4.
            speakGeneration++
            speakGeneration
        }
        main.removeCallbacksAndMessages(null)
        // Stored before speaking so onDone of segment 0 can find segment 1 by index.
        currentSegments = clean
        ensureEngine(context)
        // While the engine is initialising, the init callback later starts these segments under
        // the generation current at that moment.
        if (ttsReady) startSpeaking(clean, generation) else pendingSegments = clean
    }

    private fun ensureEngine(context: Context) {
        if (tts != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) {
                ttsVoice = tts?.let(::pickVoice)
                tts?.setOnUtteranceProgressListener(progressListener)
                val pending = pendingSegments
                pendingSegments = null
                // Reads the newest generation, so pending segments are tagged as the latest
                // phrase.
                val generation = synchronized(this) { speakGeneration }
                if (pending != null) startSpeaking(pending, generation)
            }
        }
    }

    // Последовательное озвучивание. Сегменты держим в поле (а не в utteranceId),
    // чтобы переживать паузы между ними — после паузы текст находится по индексу.
    // Каждая кампания (фраза) несёт поколение; колбэки устаревшей кампании игнорируются,
    // так новая фраза уверенно останавливает недосказанное.
    @Volatile private var currentSegments: List<VoiceSegment>? = null

    @Volatile private var speakGeneration = 0

    private fun startSpeaking(segments: List<VoiceSegment>, generation: Int) {
        val engine = tts ?: return
        if (generation != speakGeneration) return
        val first = segments.firstOrNull() ?: return
        applyVoice(engine, first.tone, ttsVoice)
        // QUEUE_FLUSH cuts off what is still playing; the id "generation:0" marks the first
        // segment.
        runCatching { engine.speak(first.text, TextToSpeech.QUEUE_FLUSH, null, utteranceId(generation, 0)) }
    }

    /**
     * Runs after a pause, so it rechecks the generation in case a new phrase started meanwhile.
     */
    private fun speakSegment(index: Int, generation: Int) {
        if (generation != speakGeneration) return
        val segments = currentSegments ?: return
        val engine = tts ?: return
        // An index past the end, e.g. after an error on the last segment, ends the chain.
        val segment = segments.getOrNull(index) ?: return
        applyVoice(engine, segment.tone, ttsVoice)
        runCatching { engine.speak(segment.text, TextToSpeech.QUEUE_ADD, null, utteranceId(generation, index)) }
    }

    private fun utteranceId(generation: Int, index: Int) = "$generation:$index"

    /**
     * Reverses utteranceId: "4:2" gives (4, 2); any other shape yields null and the callback is
     * ignored.
     */
    private fun parseUtteranceId(id: String?): Pair<Int, Int>? {
        val parts = id?.split(':') ?: return null
        if (parts.size != 2) return null
        val generation = parts[0].toIntOrNull() ?: return null
        val index = parts[1].toIntOrNull() ?: return null
        return generation to index
    }

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) = Unit

        override fun onDone(utteranceId: String?) {
            val (generation, index) = parseUtteranceId(utteranceId) ?: return
            if (generation != speakGeneration) return
            val segments = currentSegments ?: return
            // With three segments, onDone for index 2 stops here because 3 >= 3.
            if (index + 1 >= segments.size) return
            val pause = segments[index].pauseAfterMs
            // The finished segment's pauseAfterMs, e.g. 400 ms, delays the next; zero or less
            // posts at once.
            if (pause <= 0L) main.post { speakSegment(index + 1, generation) }
            else main.postDelayed({ speakSegment(index + 1, generation) }, pause)
        }

        @Deprecated("Сигнатура нужна для API ниже 21, ниже нашей минимальной версии.")
        override fun onError(utteranceId: String?) = Unit

        // A failed segment is skipped, and the next index is posted without its pause.
        override fun onError(utteranceId: String?, errorCode: Int) {
            val (generation, index) = parseUtteranceId(utteranceId) ?: return
            if (generation != speakGeneration) return
            main.post { speakSegment(index + 1, generation) }
        }

        override fun onStop(utteranceId: String?, interrupted: Boolean) = Unit
    }

    /** Останавливает речь и освобождает TTS-движок. */
    fun shutdown() {
        // Bumping the generation invalidates in-flight callbacks before the engine is torn down.
        synchronized(this) {
            speakGeneration++
        }
        main.removeCallbacksAndMessages(null)
        runCatching { tts?.stop() }
        runCatching { tts?.shutdown() }
        tts = null
        ttsReady = false
        ttsVoice = null
        pendingSegments = null
        currentSegments = null
    }

    /**
     * Uses VibratorManager on API 31+ and the legacy service below; any failure is swallowed.
     */
    private fun vibrate(context: Context, durationMs: Long) {
        runCatching {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                    .defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(durationMs)
            }
        }
    }
}
