/*
 * Keeps each tile as one file named after its key in a single app-private directory. save and
 * clear swallow I/O errors, and load returns null for a missing or unreadable file.
 */
package ru.landetra.passenger.ui

import android.content.Context
import java.io.File

/**
 * Локальное файловое хранилище офлайн-тайлов в filesDir/offline-tiles/.
 * Символ '/' в ключе заменяется на '_' в имени файла.
 */
class OfflineTileStore(context: Context) {
    private val dir = File(context.filesDir, "offline-tiles")

    private fun fileFor(key: String): File = File(dir, key.replace('/', '_'))

    fun has(key: String): Boolean = fileFor(key).exists()

    fun load(key: String): ByteArray? {
        val f = fileFor(key)
        if (!f.exists()) return null
        return runCatching { f.readBytes() }.getOrNull()
    }

    fun save(key: String, bytes: ByteArray) {
        runCatching {
            // Creates the directory on the first save, because nothing else creates it.
            dir.mkdirs()
            fileFor(key).writeBytes(bytes)
        }
    }

    /** Сколько тайлов и байт сохранено. */
    fun stats(): Pair<Int, Long> {
        // listFiles is null when the directory does not exist yet, which reads as an empty store.
        val files = dir.listFiles() ?: return 0 to 0L
        return files.size to files.sumOf { it.length() }
    }

    fun clear() {
        runCatching { dir.listFiles()?.forEach { it.delete() } }
    }
}
