/*
 * Records a mic clip into a fresh cache file. A main-thread ticker updates the elapsed time every
 * 200 ms, and at 60 s it finishes the clip and passes it to onLimitReached. start opens the
 * recorder and posts the ticker. finish and cancel both remove the ticker, tear down the recorder
 * and delete the file, but finish first reads the bytes into a RecordedVoice. Failures are shown
 * through the observable error message, not thrown.
 */
package ru.landetra.passenger.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import java.io.File

/**
 * Records a short voice note for the ride chat using [MediaRecorder] (AAC in MP4), with a
 * [MAX_DURATION_MS] cap reported through [onLimitReached]. All state is Compose-observable so the
 * bar can render it directly.
 * Caller is responsible for the `RECORD_AUDIO` runtime permission before calling [start].
 */
class VoiceMessageRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    /**
     * Wall-clock time in ms when recording began; both the elapsed display and the final duration
     * are measured from it.
     */
    private var startedAt = 0L

    private val isRecordingState = mutableStateOf(false)
    private val elapsedMsState = mutableStateOf(0L)
    private val errorMessageState = mutableStateOf<String?>(null)
    /**
     * Receives whatever finish returns when the cap is hit, including null if the clip could not
     * be read.
     */
    var onLimitReached: ((RecordedVoice?) -> Unit)? = null

    val isRecording: Boolean get() = isRecordingState.value
    val elapsedMs: Long get() = elapsedMsState.value
    val errorMessage: String? get() = errorMessageState.value

    private val main = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            // Ends a tick that was already queued when recording stopped.
            if (!isRecording) return
            elapsedMsState.value = System.currentTimeMillis() - startedAt
            // Ticks come every 200 ms, so at 60,000 ms or more the clip is finished and no further
            // tick is posted.
            if (elapsedMsState.value >= MAX_DURATION_MS) {
                onLimitReached?.invoke(finish())
            } else {
                main.postDelayed(this, TIMER_STEP_MS)
            }
        }
    }

    private fun newFile(): File {
        val dir = File(context.cacheDir, "ride-chat").apply { mkdirs() }
        // The timestamp in the name gives each recording its own file.
        return File(dir, "voice-${System.currentTimeMillis()}.m4a")
    }

    /** Starts recording; returns false if the mic could not be opened (and [errorMessage] is set). */
    fun start(): Boolean {
        // A second start while recording is a no-op that reports success.
        if (isRecording) return true
        errorMessageState.value = null
        val target = newFile()
        val mr = runCatching { createRecorder(target) }.getOrNull()
        if (mr == null) {
            errorMessageState.value = "Не удалось включить микрофон"
            return false
        }
        recorder = mr
        file = target
        isRecordingState.value = true
        startedAt = System.currentTimeMillis()
        elapsedMsState.value = 0L
        main.postDelayed(ticker, TIMER_STEP_MS)
        return true
    }

    private fun createRecorder(target: File): MediaRecorder {
        // API 31 and up use the context constructor; older versions fall back to the deprecated
        // no-argument one.
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Mono, 22,050 Hz, 32,000 bit/s AAC.
            mr.setAudioChannels(1)
            mr.setAudioSamplingRate(22050)
            mr.setAudioEncodingBitRate(32000)
            mr.setOutputFile(target.absolutePath)
            mr.prepare()
            mr.start()
        } catch (e: Exception) {
            // A recorder that could not start is released, and its file removed.
            mr.release()
            target.delete()
            throw e
        }
        return mr
    }

    /** Stops recording and returns the clip, or null (with [errorMessage]) if it was too short or unreadable. */
    fun finish(): RecordedVoice? {
        if (!isRecording) return null
        main.removeCallbacks(ticker)
        // Measured before teardown; a negative value from a clock change is clamped to 0.
        val durationMs = (System.currentTimeMillis() - startedAt).toInt().coerceAtLeast(0)
        val mr = recorder
        // Recorder and flag are cleared first, so a pending tick or a repeated finish returns
        // early.
        recorder = null
        isRecordingState.value = false
        elapsedMsState.value = 0L

        // MediaRecorder.stop throws when no valid audio was captured, for example on a very short
        // press, and that case is reported as too short.
        val stopped = runCatching { mr?.stop() }.isSuccess
        runCatching { mr?.reset() }
        runCatching { mr?.release() }

        val target = file
        file = null
        if (!stopped || target == null || !target.exists() || target.length() <= 0L) {
            target?.delete()
            errorMessageState.value = "Слишком короткая запись"
            return null
        }
        val bytes = runCatching { target.readBytes() }.getOrNull()
        // The file is removed after reading, so the returned bytes are the only copy.
        target.delete()
        if (bytes == null || bytes.isEmpty()) {
            errorMessageState.value = "Запись не сохранилась"
            return null
        }
        return RecordedVoice(bytes, AUDIO_MIME, durationMs)
    }

    /** Cancels an in-progress recording and discards its file. */
    fun cancel() {
        if (!isRecording) return
        main.removeCallbacks(ticker)
        val mr = recorder
        recorder = null
        isRecordingState.value = false
        elapsedMsState.value = 0L
        // Failures here are ignored because the clip is discarded anyway.
        runCatching { mr?.stop() }
        runCatching { mr?.reset() }
        runCatching { mr?.release() }
        file?.delete()
        file = null
    }

    fun dismissError() {
        errorMessageState.value = null
    }

    fun release() {
        cancel()
        main.removeCallbacks(ticker)
    }

    fun elapsedLabel(): String {
        // Example: 75,400 ms gives 75 s, shown as "1:15"; 5,000 ms is shown as "0:05".
        val totalSec = (elapsedMs / 1000).toInt()
        return "${totalSec / 60}:${(totalSec % 60).toString().padStart(2, '0')}"
    }

    private companion object {
        const val MAX_DURATION_MS = 60_000L
        const val TIMER_STEP_MS = 200L
        const val AUDIO_MIME = "audio/mp4"
    }
}
