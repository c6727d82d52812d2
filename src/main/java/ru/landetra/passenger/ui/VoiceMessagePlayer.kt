/*
 * Plays one voice note at a time. toggle stops any current playback, writes the bytes to a cache
 * file named by the id, and starts a MediaPlayer on that file. Completion or an error runs stop,
 * which releases the player and clears the observable playing id. Toggling the id that is already
 * playing only stops it.
 */
package ru.landetra.passenger.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.mutableStateOf
import java.io.File

/** Plays stored voice notes by writing the bytes to a cache file once. */
class VoiceMessagePlayer(private val context: Context) {
    private var player: MediaPlayer? = null
    private val playingIdState = mutableStateOf<String?>(null)
    val playingId: String? get() = playingIdState.value

    fun toggle(id: String, bytes: ByteArray) {
        if (playingId == id) {
            stop()
            return
        }
        stop()
        // If writing the file throws, the call returns with nothing playing, because stop has
        // already run.
        val file = runCatching { writeTemp(id, bytes) }.getOrNull() ?: return
        val mp = MediaPlayer()
        val prepared = runCatching {
            mp.setDataSource(file.absolutePath)
            mp.setOnCompletionListener { stop() }
            mp.setOnErrorListener { _, _, _ -> stop(); true }
            mp.prepare()
            mp.start()
        }.isSuccess
        // If prepare or start fails, the player is released and the file deleted, so playingId
        // stays null.
        if (!prepared) {
            runCatching { mp.release() }
            file.delete()
            return
        }
        player = mp
        playingIdState.value = id
    }

    fun stop() {
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        playingIdState.value = null
    }

    fun release() = stop()

    private fun writeTemp(id: String, bytes: ByteArray): File {
        val dir = File(context.cacheDir, "ride-chat-play").apply { mkdirs() }
        val file = File(dir, id)
        // The file is written only when it is absent or its size differs from the bytes, so
        // replaying a note can reuse the file.
        if (!file.exists() || file.length() != bytes.size.toLong()) file.writeBytes(bytes)
        return file
    }
}
