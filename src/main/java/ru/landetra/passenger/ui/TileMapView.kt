/*
 * Draws a raster tile map in Compose, credited to OpenStreetMap, with routes and markers on top,
 * centred on the car, the target or a user pan. Each composition turns the follow position and the
 * pan offset into a camera target in normalised Web Mercator world units (0..1 on both axes). It
 * hands that target to a smoothing camera and builds a MapLayout from the smoothed centre; that
 * layout projects every route and marker and lists the tiles to fetch. A polling coroutine
 * downloads missing tiles into a shared cache with per-tile backoff, and two more coroutines turn
 * the cache and failure state into ready and error callbacks. Gestures never move the map
 * directly: they report scaled pan and pinch zoom through callbacks, and the map moves only when
 * the caller passes panPx or zoomDelta back in.
 */
package ru.landetra.passenger.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Maps each colour channel c to 348 − 1.25·c, clamped to 0..255, and leaves alpha unchanged, so
 * light tiles turn dark. For example, white 255 becomes about 29, and black 0 becomes 348, which
 * clamps to 255.
 */
private val NightTileFilter = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            -1.25f, 0f, 0f, 0f, 348f,
            0f, -1.25f, 0f, 0f, 348f,
            0f, 0f, -1.25f, 0f, 348f,
            0f, 0f, 0f, 1f, 0f,
        ),
    ),
)

private const val TILE_CACHE_LIMIT = 200
internal const val TILE_CACHE_RESERVE = 60
private const val TILE_PUMP_INTERVAL_MS = 60L
/**
 * How long a pan must stay unchanged before onAutoFollow fires.
 */
private const val PAN_AUTO_FOLLOW_MS = 20_000L
internal const val CAMERA_CHASE_FACTOR = 0.25
internal const val CAMERA_WORLD_EPSILON = 1e-9
/**
 * panPx is measured in pixels at this zoom level, so pans stay the same in world units whatever
 * zoom is shown.
 */
private const val PAN_REFERENCE_ZOOM = 20f
/**
 * Public bounds of the navigation zoom; nextZoomDelta clamps to them.
 */
const val NAV_ZOOM_MIN = 3f
const val NAV_ZOOM_MAX = 22f
internal const val NAV_ZOOM_MIN_TILE = 0
internal const val NAV_ZOOM_MAX_TILE = 19
internal const val FALLBACK_LEVELS = 3
internal const val TILE_SIZE = 256.0
/**
 * Earth's equatorial circumference in metres, which is the length of one world unit at the
 * equator.
 */
private const val EQUATOR_METERS = 40_075_016.686
private const val ROUTE_CORNER_RADIUS_PX = 16f

/**
 * Renders the map and overlays for one camera state. The routes are lists of (lat, lng) pairs.
 * panPx, zoomDelta and interactionToken come from the caller, and the gesture callbacks report
 * changes to them. The car position takes priority over the target for following, and an offer car
 * is drawn only when no car position is given.
 */
@Composable
fun TileMapView(
    modifier: Modifier,
    carLat: Double?,
    carLng: Double?,
    targetLat: Double,
    targetLng: Double,
    route: List<Pair<Double, Double>>,
    tripRoute: List<Pair<Double, Double>> = emptyList(),
    alternativeRoute: List<Pair<Double, Double>> = emptyList(),
    offerCarLat: Double? = null,
    offerCarLng: Double? = null,
    dropoffLat: Double? = null,
    dropoffLng: Double? = null,
    spanMeters: Float = 2_000f,
    zoomDelta: Float = 0f,
    panPx: Offset = Offset.Zero,
    interactionToken: Int = 0,
    onPan: (Offset) -> Unit = {},
    onZoom: (Float) -> Unit = {},
    onAutoFollow: () -> Unit = {},
    offlineOnly: Boolean = false,
    nightMode: Boolean = true,
    onReady: (Boolean) -> Unit = {},
    onError: (String?) -> Unit = {},
    pickMarker: Boolean = false,
    onCenter: (Double, Double) -> Unit = { _, _ -> },
    onZoomLevel: (Float) -> Unit = {},
    showTargetMarker: Boolean = true,
) {
    val context = LocalContext.current
    // The tile source keeps a lambda, so it reads the newest offlineOnly value without being
    // recreated.
    val latestOfflineOnly by rememberUpdatedState(offlineOnly)
    val tileSource = remember(context) {
        TileSource(context.applicationContext) { latestOfflineOnly }
    }
    val tileCache = remember { TileCache(TILE_CACHE_LIMIT) }
    // Keys of tiles being downloaded right now, so the pump does not request them twice.
    val inFlight = remember { mutableSetOf<String>() }
    // Failure count for each tile key; it feeds the backoff and is cleared on success.
    val tileAttempts = remember { mutableMapOf<String, Int>() }
    val retryAfter = remember { mutableMapOf<String, Long>() }
    val scope = rememberCoroutineScope()
    // Failures not yet offset by successful downloads; each success lowers it by one.
    val failedCount = remember { mutableStateOf(0) }
    val tilesLoading = remember { mutableStateOf(true) }
    val hasError = remember { mutableStateOf(false) }
    val latestReady = rememberUpdatedState(onReady)
    val latestError = rememberUpdatedState(onError)
    val latestCenter = rememberUpdatedState(onCenter)
    val latestPan by rememberUpdatedState(onPan)
    val latestZoom by rememberUpdatedState(onZoom)

    val latestZoomLevel = rememberUpdatedState(onZoomLevel)
    // Starts at the maximum zoom until the first layout is built. The gesture handler reads it on
    // every pan.
    val currentZoom = remember { mutableStateOf(NAV_ZOOM_MAX) }

    BoxWithConstraints(
        modifier = modifier
            .background(taxiBlack)
            .pointerInput(Unit) {
                // A zoom factor of exactly 1 means a pure drag. Any other factor counts as a
                // pinch.
                detectTransformGestures { _, pan, zoom, _ ->
                    if (zoom == 1f) {
                        if (pan != Offset.Zero) {
                            // Converts screen pixels to pixels at the reference zoom. At zoom 16
                            // the factor is 2^(20−16) = 16, so a 10 px drag is reported as 160.
                            val pxPerMapPx =
                                2.0.pow((PAN_REFERENCE_ZOOM - currentZoom.value).toDouble()).toFloat()
                            latestPan(pan * pxPerMapPx)
                        }
                    } else {
                        // A pinch changes zoom only; any pan from the two fingers is ignored.
                        latestZoom(zoom)
                    }
                }
            },
    ) {
        val density = LocalDensity.current
        val viewportWidth = with(density) { maxWidth.toPx() }.toDouble()
        val viewportHeight = with(density) { maxHeight.toPx() }.toDouble()

        val followLat = carLat ?: targetLat
        val followLng = carLng ?: targetLng
        // A zero pan means the map follows the car, or the target when no car position is given.
        val followingInput = panPx == Offset.Zero
        // World units span 256·2^20 pixels at zoom 20, so dividing panPx by this gives the pan in
        // world units.
        val scale = TILE_SIZE * 2.0.pow(PAN_REFERENCE_ZOOM.toDouble())
        val panWorldX = panPx.x / scale
        val panWorldY = panPx.y / scale
        val baseCameraX = lngToWorldX(followLng)
        val baseCameraY = latToWorldY(followLat)
        val panBase = remember { PanBase() }
        // While panning, the pan offset is applied to the pan base position.
        val panStart = if (!followingInput) panBase.base(baseCameraX, baseCameraY) else {
            // Any return to zero pan clears the base, so the next pan starts from the follow
            // position at that moment.
            panBase.reset()
            null
        }
        // The pan is subtracted, so dragging right moves the camera left and the content follows
        // the finger.
        val cameraX = panStart?.let { it.first - panWorldX } ?: baseCameraX
        val cameraY = panStart?.let { it.second - panWorldY } ?: baseCameraY

        // Reports the target centre, not the smoothed one, each time the target changes.
        LaunchedEffect(cameraX, cameraY) {
            reportCenter(cameraY, cameraX, latestCenter)
        }

        val latestAutoFollow by rememberUpdatedState(onAutoFollow)
        // After a pan is left alone for a while, control goes back to following the car;
        // a new interaction token restarts the wait.
        LaunchedEffect(panPx, interactionToken) {
            // Nothing to wait for while following; a key change cancels any pending delay.
            if (panPx == Offset.Zero) return@LaunchedEffect
            delay(PAN_AUTO_FOLLOW_MS)
            latestAutoFollow()
        }

        // The rendered camera chases the target set here during composition.
        val camera = remember { SmoothCamera() }
        // Runs on every composition, so the camera target always matches the latest follow or pan
        // position.
        camera.setTarget(cameraX, cameraY)
        LaunchedEffect(Unit) {
            runCameraChase(camera)
        }

        // Projection uses the smoothed camera position, so the map slides toward the target
        // instead of jumping.
        val centerLat = worldYToLat(camera.y)
        val centerLng = worldXToLng(camera.x)

        // Rounds the span down to whole 100 m steps, with 100 m as the lowest value. For example,
        // 2350 m gives step 23, which is 2300 m, and 50 m gives 100 m.
        val spanStep = (spanMeters / 100f).toInt().coerceAtLeast(1)
        val spanM = spanStep * 100f
        val tileZoomMemory = remember { TileZoomMemory() }
        val layout = MapLayout.build(
            centerLat = centerLat,
            centerLng = centerLng,
            spanMeters = spanM,
            widthPx = viewportWidth,
            heightPx = viewportHeight,
            zoomDelta = zoomDelta,
            previousTileZoom = tileZoomMemory.value,
            densityScale = density.density,
        )
        // The tile zoom is fed back into the next build through this memory.
        tileZoomMemory.value = layout.tileZoom
        // Publishes the zoom level to the gesture handler, which runs outside composition.
        currentZoom.value = layout.zoomLevel

        LaunchedEffect(layout.zoomLevel) {
            reportZoomLevel(layout, latestZoomLevel)
        }

        // Wrapped as updated state so the endless pump below, launched once, always reads the
        // newest layout's tile list.
        val tilesToLoad by rememberUpdatedState(layout.tilesForLoad())
        // Tile pump: requests tiles that are neither cached nor in flight, backing off failed ones.
        LaunchedEffect(Unit) {
            while (true) {
                val now = System.currentTimeMillis()
                for (key in tilesToLoad) {
                    if (tileCache.contains(key)) continue
                    if (key in inFlight) continue
                    // A tile with no retry time, or one that has passed, is eligible; one still
                    // backing off is skipped until the next tick.
                    if ((retryAfter[key] ?: 0L) > now) continue
                    inFlight.add(key)
                    scope.launch {
                        loadTile(tileSource, key, inFlight, tileCache, tileAttempts, retryAfter, failedCount)
                    }
                }
                delay(TILE_PUMP_INTERVAL_MS)
            }
        }

        LaunchedEffect(Unit) {
            watchTileLoads(tileCache, failedCount, tilesLoading, hasError, latestReady, latestError)
        }
        LaunchedEffect(Unit) {
            // hasError serves as the unavailable flag: set after six failures while no tile is
            // loaded, and a null error signals that it is cleared.
            watchTilesUnavailable(tileCache, failedCount, hasError, latestError)
        }

        val carPoint = if (carLat != null && carLng != null) layout.project(carLat, carLng) else null
        val targetPoint = layout.project(targetLat, targetLng)
        val dropoffPoint = if (dropoffLat != null && dropoffLng != null) layout.project(dropoffLat, dropoffLng) else null
        // The offer car is hidden whenever a real car position is shown.
        val offerPoint = if (carPoint == null && offerCarLat != null && offerCarLng != null) {
            layout.project(offerCarLat, offerCarLng)
        } else {
            null
        }

        Canvas(modifier = Modifier.fillMaxSize()) {
            // Drawing order sets stacking: tiles, then the alternative, main and trip routes, then
            // the markers, with the car on top of the others and the pick pin last.
            drawRect(taxiBlack)
            drawTileLayer(tileCache.frame.value, layout, nightMode)
            drawAlternativeRoute(alternativeRoute, layout)
            drawRoute(route, layout, carLat, carLng)
            drawTripRoute(tripRoute, layout)
            if (showTargetMarker) {
                drawSparkMarker(targetPoint, TARGET_MARKER_SIZE.toPx(), SparkGreen)
            }
            if (dropoffPoint != null) drawSparkMarker(dropoffPoint, TARGET_MARKER_SIZE.toPx(), SparkRed)
            if (offerPoint != null) drawOfferCarMarker(offerPoint, OFFER_CAR_MARKER_SIZE.toPx())
            if (carPoint != null) drawCarMarker(carPoint, CAR_MARKER_SIZE.toPx())
            if (pickMarker) {
                // The pick pin always sits at the view centre, and its tip marks the point that
                // onCenter reports.
                drawPickPin(Offset(size.width / 2f, size.height / 2f))
            }
        }

        Text(
            text = "© OpenStreetMap",
            color = taxiMuted,
            fontSize = 9.sp,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 4.dp, bottom = 2.dp),
        )

        // The spinner shows only before the first tile arrives and never while an error is active.
        if (tilesLoading.value && !hasError.value) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(color = taxiYellow, strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * Draws every tile zoom the layout offers, one after another, so each later zoom in that list
 * paints over the earlier ones where tiles are cached. Tiles missing from the cache are skipped
 * and leave the layers below visible.
 */
private fun DrawScope.drawTileLayer(cache: Map<String, Bitmap>, layout: MapLayout, night: Boolean = false) {
    for (zoom in layout.availableTileZooms()) {
        // A tile one level coarser than layout.tileZoom covers twice the screen size; two levels
        // coarser covers four times.
        val tileScreen = layout.tileScreenSize * (1 shl (layout.tileZoom - zoom))
        val count = 1 shl zoom
        val originX = layout.originPxX
        val originY = layout.originPxY
        for (tileY in layout.tileRangeY(zoom)) {
            for (rawX in layout.tileRangeX(zoom)) {
                // Wraps the tile column across the antimeridian. With count 8, raw column −1
                // becomes 7 and column 8 becomes 0.
                val tileX = ((rawX % count) + count) % count
                val bmp = cache[TileSource.key(zoom, tileX, tileY)] ?: continue
                // Both edges are floored from the same expressions, so one tile's right edge
                // equals the next tile's left edge and no seam appears.
                val left = floor(rawX * tileScreen - originX).toInt()
                val top = floor(tileY * tileScreen - originY).toInt()
                val right = floor((rawX + 1) * tileScreen - originX).toInt()
                val bottom = floor((tileY + 1) * tileScreen - originY).toInt()
                drawImage(
                    image = bmp.asImageBitmap(),
                    dstOffset = IntOffset(left, top),
                    dstSize = IntSize(right - left, bottom - top),
                    colorFilter = if (night) NightTileFilter else null,
                )
            }
        }
    }
}

private fun DrawScope.drawRoute(
    route: List<Pair<Double, Double>>,
    layout: MapLayout,
    carLat: Double?,
    carLng: Double?,
) {
    // A path needs at least two points. This guard also keeps routeCut from indexing past the end.
    if (route.size < 2) return
    val pts = buildList {
        if (carLat != null && carLng != null) {
            // With a car position, the route starts at the closest point on it to the car, and
            // vertices behind that point are dropped.
            val cut = routeCut(route, carLat, carLng)
            add(layout.project(cut.lat, cut.lng))
            for (i in (cut.segmentIndex + 1) until route.size) {
                add(layout.project(route[i].first, route[i].second))
            }
        } else {
            for ((lat, lng) in route) add(layout.project(lat, lng))
        }
    }
    // Each route gets a wide dark casing under a narrower coloured stroke.
    val path = smoothRoutePath(pts, ROUTE_CORNER_RADIUS_PX)
    // Dark casing first, then the green fill on top.
    drawPath(path, Color(0xCC111111), style = Stroke(width = 24f))
    drawPath(path, RouteGreen, style = Stroke(width = 12f))
}

private fun DrawScope.drawAlternativeRoute(
    route: List<Pair<Double, Double>>,
    layout: MapLayout,
) {
    if (route.size < 2) return
    val pts = route.map { (lat, lng) -> layout.project(lat, lng) }
    val path = smoothRoutePath(pts, ROUTE_CORNER_RADIUS_PX)
    drawPath(path, RouteAlternativeBorder, style = Stroke(width = 24f))
    drawPath(path, RouteAlternative, style = Stroke(width = 12f))
}

private fun DrawScope.drawTripRoute(
    route: List<Pair<Double, Double>>,
    layout: MapLayout,
) {
    if (route.size < 2) return
    val pts = route.map { (lat, lng) -> layout.project(lat, lng) }
    val path = smoothRoutePath(pts, ROUTE_CORNER_RADIUS_PX)
    drawPath(path, Color(0xCC111111), style = Stroke(width = 24f))
    drawPath(path, TripRouteBlue, style = Stroke(width = 12f))
}

/**
 * Replaces each inner corner with a quadratic curve whose control point is the corner itself.
 * Every path begins at the first point and ends at the last; with one point it is a single move,
 * with two a straight line.
 */
private fun smoothRoutePath(points: List<Offset>, radiusPx: Float): Path {
    val path = Path()
    if (points.isEmpty()) return path
    path.moveTo(points[0].x, points[0].y)
    if (points.size == 1) return path
    if (points.size == 2) {
        path.lineTo(points[1].x, points[1].y)
        return path
    }
    for (i in 1 until points.size - 1) {
        val p0 = points[i - 1]
        val p1 = points[i]
        val p2 = points[i + 1]
        val inVec = p1 - p0
        val outVec = p2 - p1
        val len1 = inVec.getDistance()
        val len2 = outVec.getDistance()
        // Segments shorter than 1 px keep a sharp corner, which avoids dividing by a near-zero
        // length.
        if (len1 < 1f || len2 < 1f) {
            path.lineTo(p1.x, p1.y)
            continue
        }
        // Cutting at most half of each segment keeps the curves of neighbouring corners from
        // overlapping. A 20 px segment with a 16 px radius is cut at 10 px.
        val r1 = min(radiusPx, len1 / 2f)
        val r2 = min(radiusPx, len2 / 2f)
        val start = p1 - inVec * (r1 / len1)
        val end = p1 + outVec * (r2 / len2)
        path.lineTo(start.x, start.y)
        path.quadraticBezierTo(p1.x, p1.y, end.x, end.y)
    }
    val last = points.last()
    path.lineTo(last.x, last.y)
    return path
}

/**
 * Finds the closest point on the polyline to (lat, lng) and returns the segment index and that
 * point. Each segment is measured on a flat local grid: 111,320 m per degree of longitude times
 * the cosine of the mean latitude, and 110,540 m per degree of latitude. The route needs at least
 * two points. For example, segment (0,0)→(0,0.002) and car (0.0005,0.001) give t = 0.5 and a cut
 * at (0, 0.001).
 */
private fun routeCut(route: List<Pair<Double, Double>>, lat: Double, lng: Double): RouteCut {
    var bestIndex = 0
    var bestDistance = Double.MAX_VALUE
    var bestT = 0.0
    for (i in 0 until route.size - 1) {
        val (aLat, aLng) = route[i]
        val (bLat, bLng) = route[i + 1]
        val kx = 111_320.0 * cos((aLat + bLat) / 2 * PI / 180.0)
        val ax = aLng * kx
        val ay = aLat * 110_540.0
        val px = lng * kx
        val py = lat * 110_540.0
        val dx = bLng * kx - ax
        val dy = bLat * 110_540.0 - ay
        val len2 = dx * dx + dy * dy
        // A zero-length segment projects to its start; t is clamped so the closest point stays on
        // the segment.
        val t = if (len2 <= 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        val x = ax + dx * t
        val y = ay + dy * t
        val distance = hypot(px - x, py - y)
        // A strict comparison means the earlier segment wins a tie.
        if (distance < bestDistance) {
            bestDistance = distance
            bestIndex = i
            bestT = t
        }
    }
    val (aLat, aLng) = route[bestIndex]
    val (bLat, bLng) = route[bestIndex + 1]
    return RouteCut(bestIndex, aLat + (bLat - aLat) * bestT, aLng + (bLng - aLng) * bestT)
}

/**
 * An upward arrowhead with a notched tail inside a translucent yellow halo; it does not rotate
 * with heading.
 */
private fun DrawScope.drawCarMarker(point: Offset, sizePx: Float) {
    val r = sizePx / 2f
    drawCircle(Color(0x55FFD400), radius = r * 1.15f, center = point)
    val nose = Offset(point.x, point.y - r)
    val rightCorner = Offset(point.x + r * 0.72f, point.y + r * 0.75f)
    val mid = Offset(point.x, point.y + r * 0.7f)
    val leftCorner = Offset(point.x - r * 0.72f, point.y + r * 0.75f)
    val triangle = Path().apply {
        moveTo(nose.x, nose.y)
        lineTo(rightCorner.x, rightCorner.y)
        lineTo(mid.x, mid.y)
        lineTo(leftCorner.x, leftCorner.y)
        close()
    }
    drawPath(triangle, taxiBlack)
    drawPath(triangle, taxiYellow, style = Stroke(width = sizePx * 0.14f))
}

/**
 * Twelve arcs 30° apart, each sweeping 16.5°, form a dashed ring around a translucent arrowhead
 * with a white outline; the ring does not move.
 */
private fun DrawScope.drawOfferCarMarker(point: Offset, sizePx: Float) {
    val r = sizePx / 2f
    val spinner = 1.35f * r
    for (segment in 0 until 12) {
        val step = 360f / 12
        drawArc(
            color = taxiYellow,
            startAngle = segment * step,
            sweepAngle = step * 0.55f,
            useCenter = false,
            topLeft = Offset(point.x - spinner, point.y - spinner),
            size = Size(spinner * 2f, spinner * 2f),
            style = Stroke(width = sizePx * 0.09f),
        )
    }
    val nose = Offset(point.x, point.y - r)
    val rightCorner = Offset(point.x + r * 0.72f, point.y + r * 0.75f)
    val mid = Offset(point.x, point.y + r * 0.7f)
    val leftCorner = Offset(point.x - r * 0.72f, point.y + r * 0.75f)
    val triangle = Path().apply {
        moveTo(nose.x, nose.y)
        lineTo(rightCorner.x, rightCorner.y)
        lineTo(mid.x, mid.y)
        lineTo(leftCorner.x, leftCorner.y)
        close()
    }
    drawPath(triangle, taxiYellow.copy(alpha = 0.55f))
    drawPath(triangle, Color.White, style = Stroke(width = sizePx * 0.1f))
}

/**
 * The pin's tip is at point, and its round head is centred 1.85·w above it, where w is 16 dp. A
 * dark circle at the tip serves as a shadow, and the black dot marks the head's centre.
 */
private fun DrawScope.drawPickPin(point: Offset) {
    val w = 16.dp.toPx()
    val tipY = point.y - w * 1.85f
    val pin = Path().apply {
        moveTo(point.x, point.y)
        cubicTo(point.x - w * 0.5f, tipY + w * 1.0f, point.x - w, tipY + w * 0.5f, point.x - w, tipY)
        cubicTo(point.x - w, tipY - w * 0.95f, point.x + w, tipY - w * 0.95f, point.x + w, tipY)
        cubicTo(point.x + w, tipY + w * 0.5f, point.x + w * 0.5f, tipY + w * 1.0f, point.x, point.y)
        close()
    }
    drawCircle(Color(0x33000000), radius = w * 0.42f, center = point)
    drawPath(pin, Color.White, style = Stroke(width = w * 0.28f))
    drawPath(pin, taxiYellow)
    drawCircle(taxiBlack, radius = w * 0.36f, center = Offset(point.x, tipY))
}

private const val SPARK_WAIST_RATIO = 0.2f
private val TARGET_MARKER_SIZE = 44.dp
private val CAR_MARKER_SIZE = 44.dp
private val OFFER_CAR_MARKER_SIZE = 40.dp

val RouteGreen = Color(0xFF00E676)
val TripRouteBlue = Color(0xFF2D8CFF)
val RouteAlternative = Color(0xFFB14CFF)
val RouteAlternativeBorder = Color(0xFF00E676)
val SparkGreen = Color(0xFF17B24A)
val SparkRed = Color(0xFFE11D1D)

/**
 * A halo, then a white outline under the filled star, then a small highlight above the centre.
 */
private fun DrawScope.drawSparkMarker(point: Offset, sizePx: Float, color: Color) {
    val r = sizePx / 2f
    drawCircle(color.copy(alpha = 0.18f), radius = r * 1.2f, center = point)
    drawPath(sparkPath(point, r, SPARK_WAIST_RATIO), Color.White, style = Stroke(width = r * 0.18f))
    drawPath(sparkPath(point, r, SPARK_WAIST_RATIO), color)
    drawCircle(Color(0x40FFFFFF), radius = r * 0.2f, center = Offset(point.x, point.y - r * 0.22f))
}

/**
 * A four-pointed star with points at radius on each axis. Every curve's control points sit at ±w
 * from the centre, so a smaller waist ratio pinches the star's sides inward more.
 */
private fun sparkPath(center: Offset, radius: Float, waistRatio: Float): Path {
    val w = radius * waistRatio
    val cx = center.x
    val cy = center.y
    return Path().apply {
        moveTo(cx, cy - radius)
        cubicTo(cx + w, cy - w, cx + w, cy - w, cx + radius, cy)
        cubicTo(cx + w, cy + w, cx + w, cy + w, cx, cy + radius)
        cubicTo(cx - w, cy + w, cx - w, cy + w, cx - radius, cy)
        cubicTo(cx - w, cy - w, cx - w, cy - w, cx, cy - radius)
        close()
    }
}

// Zoom is kept as a delta to the base level.
fun nextZoomDelta(currentDelta: Float, level: Float, levels: Float): Float =
    if (level <= 0f) {
        // A non-positive level is treated as unknown, so the step is added without clamping.
        currentDelta + levels
    } else {
        // Move the true level by `levels`, clamped to the navigation range, and add the change to the delta.
        val projected = (level + levels).coerceIn(NAV_ZOOM_MIN, NAV_ZOOM_MAX)
        // For example, delta 0, level 21 and a step of +2 project to 23, which clamps to 22, so
        // the delta becomes 1.
        currentDelta + (projected - level)
    }

// Retry backoff for a failed tile: 3 s per attempt, at most 15 s.
internal fun tileRetryDelayMs(attempt: Int): Long =
    (3_000L * attempt.coerceIn(1, 5)).coerceAtMost(15_000L)

/**
 * Web Mercator latitude to a world y from 0 at the north to 1 at the south, with the equator at
 * 0.5. The log term equals 2·ln(tan(π/4 + φ/2)), which is why it is divided by 4π.
 */
internal fun latToWorldY(lat: Double): Double {
    val rad = lat * PI / 180.0
    val mercator = ln((1 + sin(rad)) / (1 - sin(rad)))
    return 0.5 - mercator / (4 * PI)
}

internal fun worldYToLat(worldY: Double): Double {
    // The inverse of latToWorldY; a world y of 0.5 gives latitude 0.
    val rad = atan(sinh(PI * (1 - 2 * worldY)))
    return rad * 180.0 / PI
}

// Meters per world unit at the given latitude (Mercator scale).
internal fun metersPerWorldUnit(lat: Double): Double = EQUATOR_METERS * cos(lat * PI / 180.0)

/**
 * Longitude −180 maps to 0, 0 maps to 0.5 and 180 maps to 1, a linear scale.
 */
internal fun lngToWorldX(lng: Double): Double = (lng + 180.0) / 360.0

internal fun worldXToLng(worldX: Double): Double = worldX * 360.0 - 180.0
