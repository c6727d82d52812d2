/*
 * Shows a full-screen tile map in pick mode so the passenger can choose a point by dragging and
 * zooming the map under a marker. The map reports its camera centre through onCenter. Each
 * new centre restarts a delayed reverse-geocoding request, and its result becomes the label; if
 * the request fails or the result is blank, the label falls back to coordinate text. Pinch
 * gestures and the +/− buttons both compute the new zoom through nextZoomDelta, using the last
 * zoom level the map reported. Готово passes the reported centre and the label resolved for it
 * (its coordinate text while that lookup is pending) to onConfirm.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.ln
import java.util.Locale
import ru.landetra.passenger.data.ApiClient

/**
 * interactive is accepted for callers but not used: TileMapView has no such option. The home
 * button is shown only when both homeLat and homeLng are non-null.
 */
@Composable
fun PickOnMapScreen(
    title: String,
    initialLat: Double,
    initialLng: Double,
    api: ApiClient,
    interactive: Boolean = false,
    homeLat: Double? = null,
    homeLng: Double? = null,
    onConfirm: (Double, Double, String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // mapLat/mapLng are the camera target handed to the map. They change only when the home button
    // is pressed, not when the user drags.
    var mapLat by remember { mutableStateOf(initialLat) }
    var mapLng by remember { mutableStateOf(initialLng) }
    // spanMeters, zoomDelta and pan are fed to TileMapView; the home button resets all three.
    var spanMeters by remember { mutableStateOf(PICK_SPAN_METERS) }
    var zoomDelta by remember { mutableStateOf(0f) }
    // Holds the last value from onZoomLevel and stays 0 until the map first reports one.
    var zoomLevel by remember { mutableStateOf(0f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    // centerLat/centerLng are the point the map reports under the marker. They are what gets
    // geocoded, displayed and confirmed, so they can differ from mapLat/mapLng after a drag.
    var centerLat by remember { mutableStateOf(initialLat) }
    var centerLng by remember { mutableStateOf(initialLng) }
    // This is null until the first lookup finishes, and also after a failed one.
    var resolvedAddress by remember { mutableStateOf<String?>(null) }
    // The point that resolvedAddress belongs to; Готово confirms that address only for this point.
    var resolvedAt by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var resolving by remember { mutableStateOf(false) }
    var mapError by remember { mutableStateOf<String?>(null) }

    // Keyed on the reported centre. Each change cancels the running block and starts a new one, so
    // only a centre that holds still for the delay reaches the geocoder.
    LaunchedEffect(centerLat, centerLng) {
        delay(PICK_GEOCODE_DELAY_MS)
        resolving = true
        // Any exception from reverseGeocode becomes null here. The screen then falls back to
        // coordinates instead of crashing.
        resolvedAddress = withContext(Dispatchers.IO) {
            runCatching { api.reverseGeocode(centerLat, centerLng) }.getOrNull()
        }
        resolvedAt = centerLat to centerLng
        resolving = false
    }

    // For example, a failed lookup at 55.7558, 37.6173 shows "55.755800, 37.617300".
    val label = resolvedAddress?.takeIf { it.isNotBlank() } ?: pointLabel(centerLat, centerLng)

    Box(modifier = modifier.fillMaxSize().background(taxiBlack)) {
        TileMapView(
            modifier = Modifier.fillMaxSize(),
            carLat = null,
            carLng = null,
            targetLat = mapLat,
            targetLng = mapLng,
            route = emptyList(),
            spanMeters = spanMeters,
            zoomDelta = zoomDelta,
            panPx = pan,
            onPan = { pan += it },
            // pinch scale factor converted to zoom levels (log2)
            onZoom = { zoomDelta = nextZoomDelta(zoomDelta, zoomLevel, ln(it) / PICK_LN2) },
            onReady = { active -> if (active) mapError = null },
            onError = { mapError = it },
            pickMarker = true,
            onCenter = { lat, lng ->
                centerLat = lat
                centerLng = lng
            },
            onZoomLevel = { zoomLevel = it }
        )

        Card(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            shape = RoundedCornerShape(cardCorner),
            colors = CardDefaults.cardColors(containerColor = taxiSurface),
            border = BorderStroke(1.dp, taxiOutline)
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        title + " на карте",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Black,
                        color = Color.White
                    )
                    TextButton(modifier = Modifier.height(touchTargetMin), onClick = onClose) { Text("Закрыть") }
                }
                Text(
                    "Двигайте карту и приближайте нужное место — адрес определится под острием маркера",
                    style = MaterialTheme.typography.bodyMedium,
                    color = taxiMuted
                )
                // The line and its spacer exist only while a map error is stored.
                mapError?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = taxiDanger, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        Column(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The buttons step by one level through the same function as pinching, so both paths
            // share whatever limits it applies.
            PickMapButton("+") { zoomDelta = nextZoomDelta(zoomDelta, zoomLevel, PICK_ZOOM_STEP) }
            PickMapButton("−") { zoomDelta = nextZoomDelta(zoomDelta, zoomLevel, -PICK_ZOOM_STEP) }
            if (homeLat != null && homeLng != null) {
                // Returns the camera to the home point with no drag offset, zoom 0 and the initial
                // 200 m span.
                PickMapButton("◎") {
                    mapLat = homeLat
                    mapLng = homeLng
                    pan = Offset.Zero
                    zoomDelta = 0f
                    spanMeters = PICK_SPAN_METERS
                }
            }
        }

        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            shape = RoundedCornerShape(topStart = dockCorner, topEnd = dockCorner),
            color = taxiSurface,
            shadowElevation = 16.dp,
            border = BorderStroke(1.dp, taxiOutline)
        ) {
            Column(modifier = Modifier.navigationBarsPadding().padding(16.dp)) {
                Text("Адрес под острием маркера", style = MaterialTheme.typography.labelMedium, color = taxiMuted)
                Spacer(Modifier.height(4.dp))
                Text(label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Color.White)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // While a lookup runs, the coordinate line is replaced by a spinner. The
                    // previous label stays visible above it.
                    if (resolving) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = taxiYellow)
                        Spacer(Modifier.size(8.dp))
                        Text("Определяем адрес…", style = MaterialTheme.typography.bodySmall, color = taxiMuted)
                    } else {
                        // Locale.US keeps a dot as the decimal separator on any device locale.
                        Text(
                            "${"%.6f".format(Locale.US, centerLat)}, ${"%.6f".format(Locale.US, centerLng)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = taxiMuted
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                TaxiButton(
                    text = "Готово",
                    onClick = {
                        onConfirm(centerLat, centerLng, if (resolvedAt == centerLat to centerLng) label else pointLabel(centerLat, centerLng))
                    }
                )
            }
        }
    }
}

/**
 * Draws a 48 dp square with the given symbol and calls onClick when tapped.
 */
@Composable
private fun PickMapButton(label: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = taxiSurfaceHigh,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, taxiOutline)
    ) {
        Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            Text(label, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black, color = Color.White)
        }
    }
}

/**
 * Formats both coordinates to six decimals with a dot separator, e.g. "55.755800, 37.617300".
 */
private fun pointLabel(lat: Double, lng: Double): String =
    String.format(Locale.US, "%.6f, %.6f", lat, lng)

private const val PICK_ZOOM_STEP = 1f
/**
 * This is the natural logarithm of 2 as a Float. Dividing by it turns a natural log into a base-2
 * log.
 */
private const val PICK_LN2 = 0.6931472f
/**
 * The span used on first display and after the home button.
 */
private const val PICK_SPAN_METERS = 200f
/**
 * The wait in milliseconds before a new centre is geocoded; it restarts on every move.
 */
private const val PICK_GEOCODE_DELAY_MS = 450L
