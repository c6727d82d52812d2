/*
 * Runs map-region downloads one at a time in a background coroutine, fed by a shared queue that
 * outlives the screen that started it. enqueue adds regions and starts the worker. processQueue
 * pops each region, publishes progress through state, and marks a region done only when no tiles
 * failed. A paused result puts the region back at the head of the queue and ends the worker until
 * resume() is called. stop() drops the queue and resets state to idle.
 */
package ru.landetra.passenger.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Загрузка регионов — в независимой области (SupervisorJob):
 * уход с экрана Загрузки НЕ останавливает автозагрузку, регион не попадает в очередь дважды.
 * Очередь + прогресс живут в одном менеджере (синглтон).
 */
class OfflineDownloadManager private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val downloader = RegionTileDownloader(appContext)
    private val marks = DownloadedRegions(appContext)
    /**
     * SupervisorJob keeps the scope alive if one download job fails or is cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val lock = Any()
    private val queue = ArrayDeque<MapRegion>()
    private var job: Job? = null

    private val _state = MutableStateFlow(OfflineDownloadState())
    val state: StateFlow<OfflineDownloadState> = _state.asStateFlow()

    /** Поставить регионы в очередь (схлопывается по [MapRegion.id], уже готовые и текущий — пропускаются). */
    fun enqueue(regions: List<MapRegion>) {
        // The worker pops from the queue on an IO thread, so every queue access goes through lock.
        synchronized(lock) {
            for (region in regions) {
                if (!marks.isDone(region.id)) {
                    // The region being downloaded has already left the queue, so without this
                    // check it could be queued a second time.
                    if (region.id == _state.value.regionId) continue
                    if (queue.any { it.id == region.id }) continue
                    queue.addLast(region)
                }
            }
            // Published even when nothing was added, so the UI always sees the current queue.
            _state.update { it.copy(queuedIds = queue.map { region -> region.id }) }
        }
        startNext()
    }

    fun resume() = startNext()

    fun stop() {
        synchronized(lock) { queue.clear() }
        job?.cancel()
        job = null
        _state.value = OfflineDownloadState()
    }

    private fun startNext() {
        // Only one worker runs at a time; regions enqueued while it runs are picked up by its
        // loop.
        if (job?.isActive == true) return
        job = scope.launch { processQueue() }
    }

    private suspend fun processQueue() {
        var anyDone = false
        while (true) {
            // The worker is ended under the lock that enqueue adds under, so a region added after
            // this finds no worker and starts one.
            val region = synchronized(lock) {
                queue.removeFirstOrNull() ?: run { job = null; _state.value = OfflineDownloadState(); null } // всё завершено
            } ?: break
            _state.value = OfflineDownloadState(
                running = true,
                regionId = region.id,
                regionTitle = region.title,
                queuedIds = synchronized(lock) { queue.map { it.id } },
            )
            // The callback overwrites only the counters, keeping regionId and queuedIds from the
            // snapshot above.
            val result = downloader.download(region) { progress ->
                _state.update { it.copy(done = progress.done, total = progress.total, failed = progress.failed) }
            }
            if (result.paused) {
                // Keeps the same region first, so resume() continues with it before anything
                // queued later.
                synchronized(lock) { queue.addFirst(region) } // вернём в начало очереди для resume()
                _state.value = _state.value.copy(
                    paused = true,
                    done = result.done, total = result.total, failed = result.failed,
                    queuedIds = synchronized(lock) { queue.map { it.id } },
                )
                return
            }
            // Any failed tile leaves the region unmarked, so a later enqueue tries it again.
            if (result.failed == 0) marks.markDone(region.id)
            anyDone = anyDone || result.done > 0
        }
        // If every region finished with done 0, the run ends without a toast.
        if (anyDone) announceCompleted() // раз за прогон, если что-то загружено
    }

    private fun announceCompleted() {
        Handler(Looper.getMainLooper()).post {
            runCatching {
                Toast.makeText(appContext, "Карта загружена в телефон", Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        @Volatile
        private var instance: OfflineDownloadManager? = null

        fun get(context: Context): OfflineDownloadManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists.
            return instance ?: synchronized(this) {
                instance ?: OfflineDownloadManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
