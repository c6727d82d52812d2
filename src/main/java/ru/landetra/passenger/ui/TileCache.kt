/*
 * Holds tile bitmaps in least-recently-used order: touch pins the needed keys, and put stores a
 * bitmap, evicts the oldest unpinned entries and publishes a new snapshot and version.
 */
package ru.landetra.passenger.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.HashSet
import java.util.LinkedHashMap

/**
 * Кэш растров тайлов с вытеснением давно не использованных записей (LRU на [LinkedHashMap]
 * в порядке доступа). Ключи, переданные в [touch], закрепляются и не вытесняются.
 */
internal class TileCache(private val limit: Int) {
    /** Ключ тайла → растр. Порядок доступа, чтобы первыми шли давно не использованные. */
    private val entries = LinkedHashMap<String, Bitmap>(limit, 0.75f, true)

    /** Ключи из последнего вызова [touch]; не вытесняются. */
    private var pinned: Set<String> = HashSet()

    /** Снимок записей для компоновки; пересобирается при каждом [put]. */
    val frame: MutableState<Map<String, Bitmap>> = mutableStateOf(emptyMap())

    /** Счётчик изменений кэша, растёт при каждом [put]. */
    var version: Int by mutableStateOf(0)
        private set
    val size: Int get() = entries.size
    operator fun contains(key: String) = entries.containsKey(key)

    /** Закрепляет ключи и поднимает уже имеющиеся из них в конец порядка доступа. */
    @Synchronized
    fun touch(keys: Collection<String>) {
        // Replaces the earlier pin set, so keys left out of this call can be evicted again.
        pinned = HashSet(keys)
        // A read on an access-ordered map moves the key to the newest end.
        keys.forEach { if (it in entries) entries[it] }
    }

    // Tile loads may resume off the main thread (they do under Compose's test dispatcher), so the
    // two methods that change the access-ordered map are serialised.
    @Synchronized
    fun put(key: String, bitmap: Bitmap) {
        // A recycled bitmap leaves map, frame and version unchanged.
        if (bitmap.isRecycled) return
        entries[key] = bitmap
        // Предел не меньше числа закреплённых ключей плюс запас в 60 записей.
        val target = maxOf(limit, pinned.size + TILE_CACHE_RESERVE)
        // Вытесняем самые давние незакреплённые записи; если таких нет — останавливаемся.
        while (entries.size > target) {
            // Example: limit 100 with 50 pinned keys gives target 110; if only pinned keys remain,
            // the loop stops above target.
            val victim = entries.keys.firstOrNull { it !in pinned } ?: break
            entries.remove(victim)
        }
        // toMap copies, so observers get a new map on each put.
        frame.value = entries.toMap()
        version = version + 1
    }
}
