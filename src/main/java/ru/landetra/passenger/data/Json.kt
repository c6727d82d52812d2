/*
 * Turns org.json objects from server responses into the app's data classes: user, token pair,
 * discount balance, ride with its pricing, meter and search blocks, and favorite routes. Fields
 * read with getString or getJSONObject are required and throw JSONException when missing, while
 * opt* reads fall back to fixed defaults. The optNullable helpers return null for a key that is
 * absent or JSON null, so a missing value stays distinct from zero. toRide builds its nested parts
 * through toPricing, toMeterInfo and toSearchProgress, and the array helpers map each element with
 * the matching object parser.
 */
package ru.landetra.passenger.data

import org.json.JSONArray
import org.json.JSONObject

// Blank values are treated the same as missing ones.
internal fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * id, phone and displayName are required and throw when absent; a missing roles array gives an
 * empty list and a missing discountPercent gives 0.
 */
internal fun JSONObject.toCurrentUser(): CurrentUser = CurrentUser(
    id = getString("id"),
    phone = getString("phone"),
    displayName = getString("displayName"),
    roles = optJSONArray("roles")?.toRoleAssignments() ?: emptyList(),
    discountPercent = optInt("discountPercent", 0),
)

internal fun JSONObject.toDiscountBalance(): DiscountBalance {
    val percent = optInt("percent", 0)
    // Forcing the step to at least 1 keeps the division below from failing on a zero or negative
    // stepPercent; with stepPercent 0 the step becomes 1.
    val step = optInt("stepPercent", 10).coerceAtLeast(1)
    // Example: percent 25 and step 10 give a default applicablePercent of (25 / 10) * 10 = 20,
    // because integer division drops the remainder.
    return DiscountBalance(
        percent = percent,
        maxPercent = optInt("maxPercent", 20),
        stepPercent = step,
        // Defaults to the balance rounded down to a whole number of steps.
        applicablePercent = optInt("applicablePercent", (percent / step) * step),
    )
}

internal fun JSONArray.toRoleAssignments(): List<RoleAssignment> =
    buildList {
        for (index in 0 until length()) {
            // getJSONObject throws on an element that is not an object, so one malformed role
            // fails the whole list.
            val obj = getJSONObject(index)
            add(
                RoleAssignment(
                    code = obj.getString("code"),
                    branchId = obj.optNullableString("branchId"),
                    cityId = obj.optNullableString("cityId"),
                ),
            )
        }
    }

/**
 * The two tokens are required, while expiresIn falls back to 0 and sessionId to an empty string;
 * user is parsed only when present and not null, and its own required fields can still throw.
 */
internal fun JSONObject.toTokenPair(): TokenPair = TokenPair(
    accessToken = getString("accessToken"),
    refreshToken = getString("refreshToken"),
    expiresInSeconds = optLong("expiresIn"),
    tokenType = optString("tokenType", "Bearer"),
    sessionId = optString("sessionId"),
    user = if (has("user") && !isNull("user")) getJSONObject("user").toCurrentUser() else null,
)

internal fun JSONObject.toPricing(): RidePricing? {
    // An absent or null pricing block yields null, but a pricing value that is not an object makes
    // getJSONObject below throw.
    if (!has("pricing") || isNull("pricing")) return null
    val p = getJSONObject("pricing")
    val notes = p.optJSONArray("notes")
    val priceReasons = p.optJSONArray("priceReasons")
    // finalPrice and rawFinalPrice fall back to 0 when absent, and routeSource falls back to an
    // empty string.
    val finalPrice = p.optLong("finalPrice")
    val routeSource = p.optString("routeSource")
    val notesList = buildList<String> {
        if (notes != null) for (i in 0 until notes.length()) add(notes.optString(i))
    }
    val reasonsList = buildList<String> {
        if (priceReasons != null) for (i in 0 until priceReasons.length()) add(priceReasons.optString(i))
    }
    // isOpenEnded and meterPolicy are left at the RidePricing defaults here; toRidePricing fills
    // them from the outer object. demandCount and supplyCount stay null when absent rather than
    // reading as 0.
    return RidePricing(
        finalPrice = finalPrice,
        routeSource = routeSource,
        notes = notesList,
        priceReasons = reasonsList,
        weatherMultiplier = p.optDouble("weatherMultiplier", 1.0),
        weatherSurgeKopecks = p.optLong("weatherSurgeKopecks", 0L),
        auctionMultiplier = p.optDouble("auctionMultiplier", 1.0),
        auctionSurgeKopecks = p.optLong("auctionSurgeKopecks", 0L),
        demandCount = if (p.has("demandCount") && !p.isNull("demandCount")) p.optInt("demandCount") else null,
        supplyCount = if (p.has("supplyCount") && !p.isNull("supplyCount")) p.optInt("supplyCount") else null,
        rawFinalPrice = p.optLong("rawFinalPrice"),
        discountPercent = p.optInt("discountPercent", 0),
        discountKopecks = p.optLong("discountKopecks", 0L),
    )
}

internal fun JSONObject.toMeterPolicy(): MeterPolicy? {
    if (!has("meter") || isNull("meter")) return null
    // optJSONObject returns null for a meter value that is not an object, so this parser and
    // toMeterInfo return null instead of throwing.
    val m = optJSONObject("meter") ?: return null
    return MeterPolicy(
        perKm = m.optLong("perKm"),
        perKmIntercity = m.optLong("perKmIntercity", 0L),
        intercityFromM = m.optInt("intercityFromM", 0),
        perMinute = m.optLong("perMinute"),
        baseFare = m.optLong("baseFare"),
        minimumFare = m.optLong("minimumFare"),
        freeDistanceM = m.optInt("freeDistanceM", 0),
    )
}

/**
 * Reads the same meter tariff fields as toMeterPolicy and adds the measured distance, duration and
 * estimated total, each defaulting to 0.
 */
internal fun JSONObject.toMeterInfo(): MeterInfo? {
    if (!has("meter") || isNull("meter")) return null
    val m = optJSONObject("meter") ?: return null
    return MeterInfo(
        perKm = m.optLong("perKm"),
        perKmIntercity = m.optLong("perKmIntercity", 0L),
        intercityFromM = m.optInt("intercityFromM", 0),
        perMinute = m.optLong("perMinute"),
        baseFare = m.optLong("baseFare"),
        minimumFare = m.optLong("minimumFare"),
        freeDistanceM = m.optInt("freeDistanceM", 0),
        distanceM = m.optInt("distanceM", 0),
        durationS = m.optInt("durationS", 0),
        estimatedTotal = m.optLong("estimatedTotal", 0L),
    )
}

/**
 * Returns null whenever the pricing block is missing, even if a meter block exists, because copy
 * runs only on a non-null toPricing result.
 */
internal fun JSONObject.toRidePricing(): RidePricing? =
    toPricing()?.copy(
        isOpenEnded = optBoolean("isOpenEnded", false),
        meter = toMeterPolicy(),
    )

/**
 * Every field is optional: a missing id or status becomes an empty string and prices stay as
 * strings; the JSON keys match the property names. waitingFreeSeconds defaults to 180 when
 * omitted. pricing comes from toPricing, so it carries no meter policy; the meter tariff reaches
 * the ride through meter instead.
 */
internal fun JSONObject.toRide(): Ride = Ride(
    id = optString("id", ""),
    status = optString("status", ""),
    pickupAddress = optString("pickupAddress", ""),
    dropoffAddress = optNullableString("dropoffAddress"),
    vehicleClass = optString("vehicleClass", "econom"),
    estimatedPrice = optString("estimatedPrice", "0"),
    basePrice = optNullableString("basePrice"),
    totalPrice = optNullableString("totalPrice"),
    rawTotalPrice = optNullableString("rawTotalPrice"),
    discountPercent = optInt("discountPercent", 0),
    discountPrice = optNullableString("discountPrice"),
    currency = optString("currency", "RUB"),
    comment = optNullableString("comment"),
    passengerName = optString("passengerName"),
    passengerPhone = optString("passengerPhone"),
    driverName = optNullableString("driverName"),
    driverPhone = optNullableString("driverPhone"),
    cancelledBy = optNullableString("cancelledBy"),
    pricing = toPricing(),
    createdAt = optString("createdAt"),
    updatedAt = optString("updatedAt"),
    driverLat = optNullableDouble("driverLat"),
    driverLng = optNullableDouble("driverLng"),
    driverHeadingDeg = optNullableDouble("driverHeadingDeg"),
    driverLastSeenAt = optNullableString("driverLastSeenAt"),
    driverDistanceM = optNullableInt("driverDistanceM"),
    driverEtaSeconds = optNullableInt("driverEtaSeconds"),
    pickupLat = optNullableDouble("pickupLat"),
    pickupLng = optNullableDouble("pickupLng"),
    dropoffLat = optNullableDouble("dropoffLat"),
    dropoffLng = optNullableDouble("dropoffLng"),
    viaAddress = optNullableString("viaAddress"),
    viaLat = optNullableDouble("viaLat"),
    viaLng = optNullableDouble("viaLng"),
    meetingLat = optNullableDouble("meetingLat"),
    meetingLng = optNullableDouble("meetingLng"),
    meetingNote = optNullableString("meetingNote"),
    hasMeetingPoint = optBoolean("hasMeetingPoint", false),
    pickupNote = optNullableString("pickupNote"),
    entrance = optInt("entrance", 0),
    clarificationRequested = optBoolean("clarificationRequested", false),
    driverVehicleMake = optNullableString("driverVehicleMake"),
    driverVehicleModel = optNullableString("driverVehicleModel"),
    driverVehicleColor = optNullableString("driverVehicleColor"),
    driverVehiclePlate = optNullableString("driverVehiclePlate"),
    waitingStartedAt = optNullableString("waitingStartedAt"),
    waitingSeconds = optInt("waitingSeconds", 0),
    waitingFreeSeconds = optInt("waitingFreeSeconds", 180),
    waitingBillableSeconds = optInt("waitingBillableSeconds", 0),
    waitingCharge = optLong("waitingCharge", 0L),
    waitingPerMinute = optLong("waitingPerMinute", 0L),
    isWaiting = optBoolean("isWaiting", false),
    tripWaitingStartedAt = optNullableString("tripWaitingStartedAt"),
    tripWaitingSeconds = optInt("tripWaitingSeconds", 0),
    tripWaitingCharge = optLong("tripWaitingCharge", 0L),
    tripWaitingPerMinute = optLong("tripWaitingPerMinute", 0L),
    isTripWaiting = optBoolean("isTripWaiting", false),
    isOpenEnded = optBoolean("isOpenEnded", false),
    priceRecalculated = optBoolean("priceRecalculated", false),
    routeSelectedAt = optNullableString("routeSelectedAt"),
    activeRouteLabel = optNullableString("activeRouteLabel"),
    activeRouteDistanceM = optNullableInt("activeRouteDistanceM"),
    priceUpdatedAt = optNullableString("priceUpdatedAt"),
    driverPreferred = optBoolean("driverPreferred", false),
    tripStartedAt = optNullableString("tripStartedAt"),
    meteredPrice = optNullableString("meteredPrice"),
    meteredDistanceM = optNullableInt("meteredDistanceM"),
    meteredDurationS = optNullableInt("meteredDurationS"),
    meter = toMeterInfo(),
    search = toSearchProgress(),
)

internal fun JSONObject.toSearchProgress(): RideSearchProgress? {
    if (!has("search") || isNull("search")) return null
    // An absent or null search block, or one that is not an object, yields null; the counts
    // default to 0 while nearbyDrivers and activeOfferDistanceM stay null.
    val s = optJSONObject("search") ?: return null
    return RideSearchProgress(
        nearbyDrivers = s.optNullableInt("nearbyDrivers"),
        offeredCount = s.optInt("offeredCount", 0),
        declinedCount = s.optInt("declinedCount", 0),
        queuedCount = s.optInt("queuedCount", 0),
        activeOfferDistanceM = s.optNullableInt("activeOfferDistanceM"),
        activeOfferDriver = s.optJSONObject("activeOfferDriver")?.let {
            // Built only when activeOfferDriver is an object, and each blank or missing field
            // becomes null.
            SearchOfferDriver(
                name = it.optNullableString("name"),
                vehicleMake = it.optNullableString("vehicleMake"),
                vehicleModel = it.optNullableString("vehicleModel"),
                vehicleColor = it.optNullableString("vehicleColor"),
                vehiclePlate = it.optNullableString("vehiclePlate"),
            )
        },
        activeOfferLat = s.optNullableDouble("activeOfferLat"),
        activeOfferLng = s.optNullableDouble("activeOfferLng"),
        personalWindowActive = s.optBoolean("personalWindowActive", false),
        publicAt = s.optNullableString("publicAt"),
    )
}

internal fun JSONObject.optNullableDouble(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key) else null

internal fun JSONObject.optNullableInt(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

internal fun JSONObject.toFavoriteRoute(): FavoriteRoute = FavoriteRoute(
    id = getString("id"),
    title = getString("title"),
    pickupAddress = getString("pickupAddress"),
    dropoffAddress = getString("dropoffAddress"),
    pickupNote = optNullableString("pickupNote"),
    vehicleClass = optString("vehicleClass", "econom"),
    usageCount = optInt("usageCount", 0),
    entrance = optInt("entrance", 0),
)

internal fun JSONArray.toFavoriteRoutes(): List<FavoriteRoute> =
    buildList {
        for (index in 0 until length()) {
            add(getJSONObject(index).toFavoriteRoute())
        }
    }

internal fun JSONArray.toRides(): List<Ride> =
    buildList {
        for (index in 0 until length()) {
            add(getJSONObject(index).toRide())
        }
    }
