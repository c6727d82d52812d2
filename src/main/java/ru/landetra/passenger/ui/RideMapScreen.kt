/*
 * Draws a full-screen map for one ride. It shows the driver's route to the pickup, the
 * pickup-to-dropoff route, an info card, the zoom, chat and close controls, and a bottom dock with
 * car details. RideMapScreen keeps the map state in remembered mutable states. Two LaunchedEffects
 * fetch routes with RouteClient.buildRoutes and write the points, ETA, distance and span, and
 * TileMapView reads these on the next recomposition. Pinch gestures and the zoom buttons both go
 * through nextZoomDelta with the zoom level that TileMapView reports back. When no center coordinate
 * can be found, WaitingCoordsScreen replaces the map.
 */
package ru.landetra.passenger.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.ln
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.Ride

/**
 * The onChat callback serves both the side chat button and the bottom preview card. TileMapView
 * follows the car by itself while the map is not panned, so the follow flag changes nothing.
 */
@Composable
fun RideMapScreen(
    ride: Ride,
    api: ApiClient,
    follow: Boolean = false,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    unreadCount: Int = 0,
    chatText: String? = null,
    chatEnabled: Boolean = false,
    onChat: () -> Unit = {},
) {
    val context = LocalContext.current
    // Kept with remember so one RouteClient is shared by both effects for as long as this screen
    // stays in composition.
    val routeClient = remember { RouteClient() }
    // The driver-to-pickup route points. The pickup-to-dropoff route and the first alternative of
    // each route are held in the states below.
    val route = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    val tripRoute = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    val pickupAlternative = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    val tripAlternative = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    // Only the driver-approach effect sets these. While either is null, the card falls back to the
    // server-provided ETA text.
    val routeMinutes = remember { mutableStateOf<Int?>(null) }
    val routeDistanceM = remember { mutableStateOf<Int?>(null) }
    // Map width in meters, 2500 until a route arrives. Both effects can write it, so the last
    // finished fetch wins.
    val spanMeters = remember { mutableStateOf(2500f) }
    val zoomDelta = remember { mutableStateOf(0f) }
    // Filled by TileMapView through onZoomLevel and fed into nextZoomDelta with each zoom request.
    val zoomLevel = remember { mutableStateOf(0f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Incremented on every pan, pinch and zoom-button press and passed to TileMapView. The
    // recenter button resets the view without incrementing it.
    val gestureCount = remember { mutableStateOf(0) }
    // While the phone keeps offline maps, tiles seen on the ride map are stored with them too.
    val offlineMaps = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { offlineMaps.value = withContext(Dispatchers.IO) { hasOfflineTiles(OfflineTileStore(context.applicationContext)) } }

    val pLat = ride.pickupLat
    val pLng = ride.pickupLng
    val dLat = ride.dropoffLat
    val dLng = ride.dropoffLng
    val driverLat = ride.driverLat
    val driverLng = ride.driverLng
    val offerLat = ride.offerCarLat
    val offerLng = ride.offerCarLng
    val hasPickup = pLat != null && pLng != null
    val inProgress = ride.status == "in_progress"
    // A car counts as known when both driver coordinates exist or when the offered car's latitude
    // is set.
    val hasCar = (driverLat != null && driverLng != null) || offerLat != null
    // The center prefers the pickup, then the driver, then the offered car.
    val centerLat = pLat ?: driverLat ?: offerLat
    val centerLng = pLng ?: driverLng ?: offerLng

    // Driver coordinates are rounded to three decimals so the approach effect restarts only on
    // noticeable movement. For example, 55.75123 and 55.75149 both give "55.751", so no new route
    // is fetched. These keys are only compared, so the locale's decimal separator does not matter.
    val driverKey = driverLat?.let { String.format("%.3f", it) }
    val driverLngKey = driverLng?.let { String.format("%.3f", it) }
    val dropoffKey = dLat?.let { String.format("%.4f", it) }
    val dropoffLngKey = dLng?.let { String.format("%.4f", it) }

    // A change in any key cancels the running coroutine and starts a new one. Once the ride is in
    // progress, or the driver is unknown, the approach route, its alternative and the ETA are
    // cleared so the map and card stop showing them.
    LaunchedEffect(driverKey, driverLngKey, pLat, pLng, inProgress) {
        if (inProgress || driverLat == null || driverLng == null) {
            route.value = emptyList()
            pickupAlternative.value = emptyList()
            routeMinutes.value = null
            routeDistanceM.value = null
            return@LaunchedEffect
        }
        // Without a pickup, any earlier approach route is kept as it is rather than cleared.
        if (pLat == null || pLng == null) return@LaunchedEffect
        val options = routeClient.buildRoutes(api, driverLat, driverLng, pLat, pLng) ?: return@LaunchedEffect
        if (options.primary != null) {
            route.value = options.primary.points
            // A result without an alternative clears the older one.
            pickupAlternative.value = options.alternatives.firstOrNull()?.points.orEmpty()
            routeMinutes.value = options.primary.minutes
            // The distance is truncated to whole meters for the ETA line.
            routeDistanceM.value = options.primary.distanceM.toInt()
        }
        if (options.primary != null) {
            // Охват карты: полторы длины маршрута в пределах 600 м – 20 км, с шагом 250 м.
            val span = (options.primary.distanceM * 1.5f).coerceIn(600f, 20_000f)
            spanMeters.value = ((span / 250f).toInt() * 250f)
        }
    }

    // Fetches the trip route and never clears it. The span is updated only while the ride is in
    // progress, so before that the span follows the approach route. Because inProgress is a key, a
    // status change refetches the route and lets the span switch over.
    LaunchedEffect(pLat, pLng, dropoffKey, dropoffLngKey, inProgress) {
        if (pLat == null || pLng == null || dLat == null || dLng == null) return@LaunchedEffect
        val options = routeClient.buildRoutes(api, pLat, pLng, dLat, dLng) ?: return@LaunchedEffect
        if (options.primary != null) {
            tripRoute.value = options.primary.points
            tripAlternative.value = options.alternatives.firstOrNull()?.points.orEmpty()
            if (inProgress) {
                val span = (options.primary.distanceM * 1.5f).coerceIn(600f, 20_000f)
                spanMeters.value = ((span / 250f).toInt() * 250f)
            }
        }
    }

    // The effects are declared before this return, so they stay in composition and keep fetching
    // while the waiting screen is shown.
    if (centerLat == null || centerLng == null) {
        WaitingCoordsScreen(onClose, modifier)
        return
    }

    Box(modifier = modifier.fillMaxSize().background(taxiBlack)) {
        // The trip alternative takes precedence over the pickup alternative for the single
        // alternative line. In onZoom, ln(s) / LN2 converts a pinch factor into log2 steps: s = 2
        // gives 1.0, the same as one ZOOM_STEP, and s = 0.5 gives -1.
        TileMapView(
            targetLat = centerLat,
            targetLng = centerLng,
            carLat = driverLat,
            carLng = driverLng,
            route = route.value,
            tripRoute = tripRoute.value,
            alternativeRoute = tripAlternative.value.takeIf { it.isNotEmpty() } ?: pickupAlternative.value,
            offerCarLat = offerLat,
            offerCarLng = offerLng,
            dropoffLat = dLat,
            dropoffLng = dLng,
            spanMeters = spanMeters.value,
            zoomDelta = zoomDelta.value,
            panPx = offset.value,
            interactionToken = gestureCount.value,
            offlineOnly = offlineMaps.value,
            onPan = {
                offset.value += it
                gestureCount.value += 1
            },
            onZoom = { s ->
                zoomDelta.value = nextZoomDelta(zoomDelta.value, zoomLevel.value, ln(s) / LN2)
                gestureCount.value += 1
            },
            onAutoFollow = { offset.value = Offset.Zero },
            onZoomLevel = { zoomLevel.value = it },
            modifier = Modifier.fillMaxSize(),
        )

        Card(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
                .widthIn(max = 230.dp),
            shape = RoundedCornerShape(cardCorner),
            colors = CardDefaults.cardColors(
                containerColor = taxiSurface,
            ),
            border = BorderStroke(1.dp, taxiOutline),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // An offer pending with a known offer-car point is checked before the
                // driver-coming state, so it wins when both apply.
                Text(
                    text = when {
                        ride.isSearching && ride.hasOfferCarPoint -> "Заказ предложен водителю"
                        ride.isDriverComing -> "Автомобиль едет к вам"
                        else -> ride.statusLabel
                    },
                    color = taxiGreen,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                val eta = routeMinutes.value
                val dist = routeDistanceM.value
                // The order is the locally computed route ETA, then the server label, then, while
                // searching, an estimate from the offered car's distance. If none applies, the
                // line is omitted.
                val liveEta = when {
                    eta != null && dist != null ->
                        "≈ $eta мин · ${formatDistanceM(dist)} до подачи"
                    ride.driverEtaLabel != null -> ride.driverEtaLabel
                    ride.isSearching -> {
                        val offerM = ride.search?.activeOfferDistanceM
                        offerM?.let {
                            // Assumes 100 m per minute with a floor of 1. For example, 640 m gives
                            // 6.4, which rounds to 6 minutes, and 40 m gives 0, which becomes 1.
                            val min = maxOf(1, (it.toDouble() / 100.0).roundToLong())
                            "≈ $min мин до подачи"
                        }
                    }
                    else -> null
                }
                if (liveEta != null) {
                    Text(
                        text = liveEta,
                        color = if (ride.isDriverComing) taxiGreen else taxiMuted,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = if (ride.isDriverComing) FontWeight.Black else FontWeight.Normal,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = if (ride.isOpenEnded) "По таксометру, от" else "Цена поездки",
                    color = taxiMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = ride.priceLabel,
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        MapCloseButton(
            onClose = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp),
        )

        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            MapChatButton(unreadCount = unreadCount, onClick = onChat)
            // Both buttons step by one whole zoom level through nextZoomDelta, using the current
            // zoomLevel just as pinch does.
            ZoomButton("+") {
                zoomDelta.value = nextZoomDelta(zoomDelta.value, zoomLevel.value, ZOOM_STEP)
                gestureCount.value += 1
            }
            ZoomButton("−") {
                zoomDelta.value = nextZoomDelta(zoomDelta.value, zoomLevel.value, -ZOOM_STEP)
                gestureCount.value += 1
            }
            // The recenter button appears only after a pan or zoom. It clears both the offset and
            // zoomDelta, while spanMeters stays unchanged.
            if (offset.value != Offset.Zero || zoomDelta.value != 0f) {
                ZoomButton("◎") {
                    offset.value = Offset.Zero
                    zoomDelta.value = 0f
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
        ) {
            // The chat preview appears only for non-blank text. Tapping it calls onChat even when
            // chatEnabled is false, and the card receives that flag as canChat.
            chatText?.takeIf { it.isNotBlank() }?.let { text ->
                RideChatPreviewCard(
                    text = text,
                    canChat = chatEnabled,
                    unreadCount = unreadCount,
                    onClick = onChat,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = dockCorner, topEnd = dockCorner),
                color = taxiSurface,
                shadowElevation = 16.dp,
                border = BorderStroke(1.dp, taxiOutline),
            ) {
            Column(Modifier.padding(16.dp)) {
                // The car summary and the plate each appear only when present, and a blank plate
                // is treated as absent.
                ride.driverCarSummary?.let {
                    Text(
                        text = it,
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Black,
                    )
                }
                ride.driverVehiclePlate?.takeIf { it.isNotBlank() }?.let { plate ->
                    Text(
                        text = "Госномер: $plate",
                        color = taxiGreen,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // These hints explain partial data on screen. The map can still be centered on the
                // car without a pickup, and on the pickup without a car.
                if (!hasPickup) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "Точка подачи пока не определена — показываем автомобиль.",
                        color = taxiMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (!hasCar) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "Ждём координаты автомобиля…",
                        color = taxiMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Mirrors the card title's offer condition and adds the offered driver's summary
                // and distance when the search data has them.
                if (ride.isSearching && ride.hasOfferCarPoint) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "Машина, которой предложен ваш заказ. Ждём ответа водителя…",
                        color = taxiGreen,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    ride.search?.activeOfferDriver?.summary?.let {
                        Text(
                            text = it,
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    ride.search?.activeOfferDistanceM?.let {
                        // Uses the same km/m rule as formatDistanceM, applied to the raw offer
                        // distance.
                        val distText = if (it >= 1000) String.format("%.1f км", it / 1000.0) else "$it м"
                        Text(
                            text = "От неё до места подачи: $distText",
                            color = taxiMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The call button appears only for a non-blank phone, and the 8 dp spacer goes
                // with it.
                ride.driverPhone?.takeIf { it.isNotBlank() }?.let { phone ->
                    TaxiSecondaryButton("Позвонить", onClick = { startDialer(context, phone) })
                    Spacer(Modifier.height(8.dp))
                }
                // hasPickup alone does not smart-cast, so the repeated null checks let pLat and
                // pLng pass as non-null Doubles.
                if (hasPickup && pLat != null && pLng != null) {
                    TaxiSecondaryButton(
                        "Навигатор",
                        onClick = { openExternalNavigation(context, pLat, pLng) },
                    )
                }
            }
            }
        }
    }
}

/**
 * Full-screen fallback that keeps the close action reachable while no coordinates exist.
 */
@Composable
private fun WaitingCoordsScreen(onClose: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(taxiBlack)
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Ждём координаты автомобиля…",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = onClose) { Text("Закрыть", color = taxiGreen) }
        }
    }
}

/**
 * Square 48 dp button. Its text label serves as the only content for the plus, minus and recenter
 * controls.
 */
@Composable
private fun ZoomButton(label: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = taxiSurfaceHigh,
        border = BorderStroke(1.dp, taxiOutline),
        shadowElevation = 6.dp,
    ) {
        Box(
            modifier = Modifier.size(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

/**
 * Round touch-target button with a yellow ring. It uses the shared pressClick modifier instead of
 * a Surface click.
 */
@Composable
private fun MapCloseButton(onClose: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(touchTargetMin)
            .clip(RoundedCornerShape(28.dp))
            .background(taxiSurface)
            .border(2.dp, taxiYellow, RoundedCornerShape(28.dp))
            .pressClick(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Close,
            contentDescription = "Закрыть карту",
            tint = taxiGreen,
            modifier = Modifier.size(26.dp),
        )
    }
}

@Composable
private fun MapChatButton(unreadCount: Int, onClick: () -> Unit) {
    // The outer Box aligns to TopEnd so the badge sits at the button's upper-right corner.
    Box(contentAlignment = Alignment.TopEnd) {
        Box(
            modifier = Modifier
                .size(touchTargetMin)
                .clip(RoundedCornerShape(28.dp))
                .background(taxiSurface)
                .border(2.dp, taxiYellow, RoundedCornerShape(28.dp))
                .pressClick(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.Chat,
                contentDescription = "Чат с водителем",
                tint = taxiGreen,
                modifier = Modifier.size(26.dp),
            )
        }
        // The badge is drawn only for a positive count. The 16 dp start padding moves it right so
        // it overlaps the corner.
        if (unreadCount > 0) {
            Box(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .background(taxiDanger, RoundedCornerShape(12.dp))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
                Text(
                    unreadCount.toString(),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Example: 1500 gives "1.5 км" and 999 gives "999 м". The decimal separator follows the default
 * locale.
 */
private fun formatDistanceM(meters: Int): String =
    if (meters >= 1000) String.format("%.1f км", meters / 1000.0) else "$meters м"

/**
 * One zoom level per button press, which equals a pinch that doubles the scale.
 */
private const val ZOOM_STEP = 1f
/**
 * The natural logarithm of 2 as a Float, used to turn pinch factors into base-2 zoom steps.
 */
private const val LN2 = 0.6931472f

/** Opens the phone dialer with the number filled in; a missing dialer is ignored. */
private fun startDialer(context: Context, phone: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
