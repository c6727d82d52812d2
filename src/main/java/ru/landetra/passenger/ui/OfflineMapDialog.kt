/*
 * Shows a dialog for choosing a map region and downloading its tiles for offline use, with
 * progress taken from a shared download manager. OfflineMapDialog builds its helpers from the
 * application context and picks a starting region from the tracker's latest position. It reloads
 * the stored tile totals and finished-region flags each time the manager's state changes. The
 * dialog never downloads tiles itself; it only enqueues, resumes or stops work in the manager and
 * shows that manager's state. RegionList draws one group of regions as RegionRow items and passes
 * each row the running region id, the percent and the queued ids so the row can show its own
 * status.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.landetra.passenger.data.LocationTracker

/**
 * Renders the region picker, the size estimate, the storage totals and the live progress. Every
 * button action goes through the manager or the local stores, and the dialog closes only through
 * onDismiss.
 */
@Composable
fun OfflineMapDialog(locationTracker: LocationTracker, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The helpers are remembered with context as the key, so they are built again only when the
    // composition's context changes. Each one is created from the application context.
    val downloader = remember(context) { RegionTileDownloader(context.applicationContext) }
    val store = remember(context) { OfflineTileStore(context.applicationContext) }
    val downloaded = remember(context) { DownloadedRegions(context.applicationContext) }
    // The manager comes from get rather than a constructor. Its state is collected as Compose
    // state, so each new emission recomposes the dialog and restarts the LaunchedEffect keyed on
    // it.
    val manager = remember(context) { OfflineDownloadManager.get(context.applicationContext) }
    val state by manager.state.collectAsState()

    val location = locationTracker.latest
    // This uses remember without keys, so the region nearest the latest location is chosen once,
    // on first composition. Later location updates do not move the selection. When there is no
    // location, regionFor receives null coordinates.
    var selectedId by remember {
        mutableStateOf(regionFor(location?.latitude, location?.longitude).id)
    }
    // An id that matches no entry in OFFLINE_REGIONS falls back to OFFLINE_WHOLE_REGION, so region
    // is never null.
    val region = OFFLINE_REGIONS.firstOrNull { it.id == selectedId } ?: OFFLINE_WHOLE_REGION

    // The ids of regions that the downloaded-regions store marks as done. They start with the same
    // query that refresh repeats.
    var doneIds by remember { mutableStateOf(OFFLINE_REGIONS.filter { downloaded.isDone(it.id) }.map { it.id }.toSet()) }
    var storedTiles by remember { mutableStateOf(0) }
    var storedBytes by remember { mutableStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }

    // Reads the tile count (first) and byte total (second) from the store, then recomputes
    // doneIds. It is called on every state change, after Stop and after Clear, so these values are
    // only as fresh as the last call.
    fun refresh() {
        val stats = store.stats()
        storedTiles = stats.first
        storedBytes = stats.second
        doneIds = OFFLINE_REGIONS.filter { downloaded.isDone(it.id) }.map { it.id }.toSet()
    }

    // The effect is keyed on state, so every new state object (a progress tick, a pause, the end
    // of a download) runs refresh. It also runs on first composition, which loads the initial
    // totals.
    LaunchedEffect(state) {
        refresh()
    }

    // The estimate is recomputed only when the selection or storedTiles changes. When refresh
    // raises storedTiles after a download, a new estimate is taken, so a finished region drops to
    // zero tiles to fetch.
    val estimate = remember(selectedId, storedTiles) {
        downloader.estimate(region)
    }

    // Enqueues only the currently selected region. If a download is already running, this adds the
    // region to the queue instead of starting a new download.
    fun start() {
        error = null
        manager.enqueue(listOf(region))
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (state.paused) {
                // While paused, the confirm slot shows only Resume, so a paused download cannot be
                // enqueued again from here.
                TextButton(onClick = { manager.resume() }) { Text("Возобновить") }
            } else {
                // Disabled when the estimate has nothing to fetch. The label switches to the queue
                // wording while another download is running.
                TextButton(onClick = { start() }, enabled = estimate.tiles > 0) {
                    Text(if (state.running) "В очередь" else "Скачать", color = TaxiGreen)
                }
            }
        },
        dismissButton = {
            if (state.running || state.paused) {
                // refresh runs right after stop so the totals include the tiles saved before the
                // stop, without waiting for a state emission.
                TextButton(onClick = { manager.stop(); refresh() }) { Text("Стоп") }
            } else {
                // Clear is offered only when no download is running or paused.
                TextButton(onClick = {
                    if (storedTiles > 0) {
                        // Tile data and done markers are cleared together, so no region stays
                        // marked as downloaded once its tiles are gone. The following refresh sets
                        // storedTiles to 0, which also changes the estimate key.
                        store.clear()
                        downloaded.clear()
                        refresh()
                    }
                }, enabled = storedTiles > 0) { Text("Очистить") }
            }
        },
        title = { Text("Офлайн-карты по регионам") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "Выберите регион — карта скачается целиком по его границам и сохранится в телефоне. " +
                        "Приложение показывает маршрут по скачанным картам в первую очередь, " +
                        "интернет нужен только за пределами региона.\n\n" +
                        "Загрузка идёт в фоне: экран можно закрыть — карта докачается сама.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "Башкортостан",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.height(6.dp))
                // Both lists share selectedId, so a tap in either group replaces the single
                // selection. Rows are disabled while a download is paused.
                RegionList(
                    regions = OFFLINE_HOME_REGIONS,
                    selectedId = selectedId,
                    enabled = !state.paused,
                    downloadedIds = doneIds,
                    runningId = state.regionId,
                    runningPercent = state.percent,
                    queuedIds = state.queuedIds.toSet()
                ) { selectedId = it }
                Spacer(Modifier.height(12.dp))
                Text(
                    "Соседние регионы",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.height(6.dp))
                RegionList(
                    regions = OFFLINE_NEIGHBOR_REGIONS,
                    selectedId = selectedId,
                    enabled = !state.paused,
                    downloadedIds = doneIds,
                    runningId = state.regionId,
                    runningPercent = state.percent,
                    queuedIds = state.queuedIds.toSet()
                ) { selectedId = it }
                Spacer(Modifier.height(12.dp))
                // An estimate of zero tiles or fewer is shown as the region already being fully
                // downloaded.
                if (estimate.tiles <= 0) {
                    Text(
                        "Регион уже скачан полностью · ${region.spanLabel}",
                        color = TaxiGreen,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                } else {
                    Text(
                        "К загрузке: ${approxTileCountLabel(estimate.tiles)} тайлов · ≈ ${formatBytes(estimate.approximateBytes)} · ${region.spanLabel}",
                        color = TaxiGreen,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "В памяти телефона: $storedTiles тайлов · ${formatBytes(storedBytes)}",
                    style = MaterialTheme.typography.bodyMedium
                )
                // The progress block appears only while a download is running or paused. The
                // paused text reports done and total from the last state.
                if (state.running || state.paused) {
                    Spacer(Modifier.height(12.dp))
                    if (state.paused) {
                        Text(
                            "Связь прервалась. Скачано ${state.done} из ${state.total} — можно продолжить с этого места.",
                            color = Color(0xFFFFB4B4),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else {
                        // Uses the title carried in the state and falls back to the selected
                        // region's title when the state has none.
                        val runningRegion = state.regionTitle ?: region.title
                        Text(
                            "Загрузка: $runningRegion · ${state.done} / ${state.total} · ${state.percent}%",
                            color = Color.White,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        if (state.queuedIds.isNotEmpty()) {
                            // Queued ids are turned into titles by looking them up in
                            // OFFLINE_REGIONS. Ids that are not in that list are dropped silently.
                            val queuedTitles = state.queuedIds
                                .mapNotNull { id -> OFFLINE_REGIONS.firstOrNull { it.id == id }?.title }
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "В очереди: ${queuedTitles.joinToString(", ")}",
                                color = TaxiMuted,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // The percent becomes a fraction for the bar; for example, 45 gives 0.45.
                    // While paused the bar is drawn empty.
                    LinearProgressIndicator(
                        progress = { if (state.paused) 0f else state.percent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = TaxiYellow,
                        trackColor = TaxiBlack
                    )
                    // The count of failed tiles is shown only when at least one tile failed.
                    if (state.failed > 0) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Пропущено при сбое: ${state.failed}",
                            color = Color(0xFFFFB4B4),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Можно закрыть экран — загрузка продолжится в фоне до завершения.",
                        color = TaxiGreen,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                error?.let { message ->
                    Spacer(Modifier.height(10.dp))
                    Text(message, color = TaxiDanger, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        containerColor = TaxiSurface,
        titleContentColor = Color.White,
        textContentColor = TaxiMuted
    )
}

/**
 * Lays out one group of regions in a column and works out each row's flags from the shared ids.
 * Only the row whose id equals runningId gets running set, while every row receives the same
 * runningPercent.
 */
@Composable
private fun RegionList(
    regions: List<MapRegion>,
    selectedId: String,
    enabled: Boolean,
    downloadedIds: Set<String>,
    runningId: String?,
    runningPercent: Int,
    queuedIds: Set<String>,
    onSelect: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (item in regions) {
            RegionRow(
                region = item,
                selected = item.id == selectedId,
                enabled = enabled,
                downloaded = item.id in downloadedIds,
                running = item.id == runningId,
                runningPercent = runningPercent,
                queued = item.id in queuedIds,
                onClick = { onSelect(item.id) }
            )
        }
    }
}

/**
 * Draws one selectable region card. The status line and the trailing badge follow the same
 * priority: running, then downloaded, then queued, then nothing. For example, a region that is
 * both downloaded and running shows its percent. On the yellow selected background every text
 * color switches to black.
 */
@Composable
private fun RegionRow(
    region: MapRegion,
    selected: Boolean,
    enabled: Boolean,
    downloaded: Boolean,
    running: Boolean,
    runningPercent: Int,
    queued: Boolean,
    onClick: () -> Unit
) {
    // The enabled flag goes to pressClick, so a disabled row ignores taps but is still drawn
    // normally.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .pressClick(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) TaxiYellow else TaxiSurfaceHigh
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    region.title,
                    color = if (selected) TaxiBlack else Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    when {
                        running -> "Скачивается · $runningPercent%"
                        downloaded -> "Скачано · ${region.spanLabel}"
                        queued -> "В очереди на скачивание"
                        else -> region.spanLabel
                    },
                    color = if (selected) TaxiBlack else TaxiMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            when {
                running -> Text(
                    "$runningPercent%",
                    color = if (selected) TaxiBlack else TaxiGreen,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.labelMedium
                )
                downloaded -> Text(
                    "✓",
                    color = if (selected) TaxiBlack else TaxiGreen,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleMedium
                )
                // A row that is not running, downloaded or queued matches no branch and shows no
                // trailing badge.
                queued -> Text(
                    "⏳",
                    color = if (selected) TaxiBlack else TaxiMuted,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}
