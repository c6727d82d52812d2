/*
 * Defines offline map coverage as two lists of bounding boxes with zoom ranges. It picks the box
 * that fits a GPS position and expands a box into Web Mercator tile keys for download. regionFor
 * and tileKeys both work over these lists, and OFFLINE_WHOLE_REGION is the fallback whenever
 * nothing better is found. Two small formatters turn byte and tile counts into Russian UI labels.
 */
package ru.landetra.passenger.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin

/**
 * Top zoom for most city boxes; a few wider city boxes stop at 16 instead.
 */
const val MAX_ZOOM_OFFLINE = 17

/**
 * Compared against areaDegrees in regionFor to tell city-sized boxes from whole regions, in the
 * same units as areaDegrees.
 */
private const val DETAILED_REGION_AREA_LIMIT = 1.00

/**
 * The city boxes overlap the republic box, so a point in a city matches at least two entries and
 * regionFor has to choose between them.
 */
val OFFLINE_HOME_REGIONS = listOf(
    MapRegion("bashkortostan", "Республика Башкортостан", 51.40, 56.70, 53.00, 60.20, 6, 11),
    MapRegion("ufa", "Уфа", 54.640, 54.880, 55.720, 56.260, 10, 16),
    MapRegion("sterlitamak", "Стерлитамак", 53.580, 53.690, 55.870, 55.990, 11, MAX_ZOOM_OFFLINE),
    MapRegion("salavat", "Салават", 53.320, 53.430, 55.870, 55.990, 11, MAX_ZOOM_OFFLINE),
    MapRegion("ishimbay", "Ишимбай", 53.410, 53.520, 55.980, 56.100, 11, MAX_ZOOM_OFFLINE),
    MapRegion("oktyabrsky", "Октябрьский", 54.430, 54.540, 53.420, 53.540, 11, MAX_ZOOM_OFFLINE),
    MapRegion("tuymazy", "Туймазы", 54.550, 54.660, 53.650, 53.770, 11, MAX_ZOOM_OFFLINE),
    MapRegion("neftekamsk", "Нефтекамск", 56.030, 56.140, 54.190, 54.310, 11, MAX_ZOOM_OFFLINE),
    MapRegion("beloretsk", "Белорецк", 53.910, 54.020, 58.340, 58.460, 11, MAX_ZOOM_OFFLINE),
    MapRegion("birsk", "Бирск", 55.360, 55.470, 55.490, 55.610, 11, MAX_ZOOM_OFFLINE),
    MapRegion("kumertau", "Кумертау · Мелеуз", 52.720, 52.840, 55.750, 55.980, 11, 16),
    MapRegion("sibay", "Сибай · Баймак", 52.560, 52.780, 58.260, 58.720, 11, 16),
    MapRegion("belebey", "Белебей", 54.050, 54.160, 54.050, 54.180, 11, MAX_ZOOM_OFFLINE),
    MapRegion("blagoveshchensk", "Благовещенск", 55.000, 55.100, 55.900, 56.010, 11, MAX_ZOOM_OFFLINE),
    MapRegion("davlekanovo", "Давлеканово", 54.170, 54.270, 54.980, 55.090, 11, MAX_ZOOM_OFFLINE),
    MapRegion("uchaly", "Учалы", 54.260, 54.350, 59.320, 59.420, 11, MAX_ZOOM_OFFLINE)
)

/**
 * Mixes whole oblasts with cities inside them, so the same overlap rule applies here.
 */
val OFFLINE_NEIGHBOR_REGIONS = listOf(
    MapRegion("chelyabinsk-oblast", "Челябинская область", 52.30, 56.40, 57.00, 62.60, 6, 10),
    MapRegion("orenburg-oblast", "Оренбургская область", 50.50, 54.60, 51.00, 61.80, 5, 9),
    MapRegion("tatarstan", "Республика Татарстан", 54.20, 56.70, 47.20, 53.40, 6, 10),
    MapRegion("sverdlovsk-oblast", "Свердловская область", 56.00, 61.90, 57.20, 66.30, 5, 9),
    MapRegion("perm-krai", "Пермский край", 56.00, 61.50, 51.80, 59.50, 5, 9),
    MapRegion("udmurtia", "Удмуртская Республика", 55.80, 58.50, 51.00, 54.50, 7, 11),
    MapRegion("samara-oblast", "Самарская область", 51.90, 54.60, 47.60, 52.60, 6, 10),
    MapRegion("kurgan-oblast", "Курганская область", 54.10, 56.80, 61.90, 68.50, 6, 10),
    MapRegion("magnitogorsk", "Магнитогорск", 53.340, 53.470, 58.900, 59.100, 11, MAX_ZOOM_OFFLINE),
    MapRegion("chelyabinsk", "Челябинск", 55.100, 55.300, 61.200, 61.550, 10, 16),
    MapRegion("orenburg", "Оренбург", 51.700, 51.860, 55.010, 55.230, 11, MAX_ZOOM_OFFLINE),
    MapRegion("orsk", "Орск", 51.160, 51.290, 58.440, 58.660, 11, MAX_ZOOM_OFFLINE),
    MapRegion("kazan", "Казань", 55.580, 55.900, 48.900, 49.400, 10, 16),
    MapRegion("naberezhnye-chelny", "Набережные Челны", 55.660, 55.800, 52.280, 52.500, 11, MAX_ZOOM_OFFLINE),
    MapRegion("almetyevsk", "Альметьевск", 54.840, 54.960, 52.720, 52.920, 11, MAX_ZOOM_OFFLINE),
    MapRegion("ekaterinburg", "Екатеринбург", 56.720, 56.940, 60.450, 60.800, 10, 16),
    MapRegion("perm", "Пермь", 57.880, 58.120, 56.000, 56.400, 10, 16),
    MapRegion("izhevsk", "Ижевск", 56.760, 56.960, 53.050, 53.350, 10, 16),
    MapRegion("samara", "Самара", 53.100, 53.350, 50.000, 50.350, 10, 16),
    MapRegion("tolyatti", "Тольятти", 53.440, 53.600, 49.240, 49.560, 11, MAX_ZOOM_OFFLINE),
    MapRegion("kurgan", "Курган", 55.350, 55.500, 65.140, 65.460, 11, MAX_ZOOM_OFFLINE)
)

/** Полный набор офлайн-регионов: Башкортостан и близлежащие регионы/города. */
val OFFLINE_REGIONS = OFFLINE_HOME_REGIONS + OFFLINE_NEIGHBOR_REGIONS
/**
 * Depends on list order: the republic must stay the first home entry, or every fallback changes.
 */
val OFFLINE_WHOLE_REGION: MapRegion = OFFLINE_HOME_REGIONS.first()

/**
 * Регион под точку GPS: сначала наименьший подходящий город, затем вся республика,
 * затем наименьший содержащий точку регион, иначе ближайший по центру.
 */
fun regionFor(lat: Double?, lng: Double?, regions: List<MapRegion> = OFFLINE_REGIONS): MapRegion {
    // A missing fix of either coordinate gives the whole republic, not a guess.
    if (lat == null || lng == null) return OFFLINE_WHOLE_REGION
    val candidates = regions.filter { it.contains(lat, lng) }
    // Only boxes up to the limit count as detailed; the smallest of them wins, so a point in a
    // city beats the region around it.
    val concrete = candidates.filter { it.areaDegrees <= DETAILED_REGION_AREA_LIMIT }
    concrete.minByOrNull { it.areaDegrees }?.let { return it }
    // Checked before the other large candidates so a home point outside every city prefers the
    // republic over a neighbour oblast.
    if (OFFLINE_WHOLE_REGION.contains(lat, lng)) return OFFLINE_WHOLE_REGION
    // Covers points that lie only in neighbour regions.
    candidates.minByOrNull { it.areaDegrees }?.let { return it }
    // When no box contains the point, the nearest centre wins; this returns null only for an empty
    // list.
    return regions.minByOrNull { r ->
        val dLat = (r.centerLat - lat)
        // Longitude degrees shrink with latitude; at 54° cos is about 0.59, so 1° of longitude
        // counts as 0.59° in the distance.
        val dLng = (r.centerLng - lng) * cos(lat * PI / 180.0)
        hypot(dLat, dLng)
    } ?: OFFLINE_WHOLE_REGION
}

/** Ключи тайлов для региона (зум → ряды), с лимитом. */
fun tileKeys(region: MapRegion, limit: Int = RegionTileDownloader.MAX_TILES): List<TileKey> {
    val out = ArrayList<TileKey>()
    // Lower zooms come first, so a truncated result still holds the coarse levels.
    for (z in region.minZoom..region.maxZoom) {
        // At zoom z the world is n×n tiles; z=6 gives 64.
        val n = 1 shl z
        // For lng 53.0: (233/360)×64 = 41.4, so x0 = 41.
        val x0 = floor(lngToWorldX(region.minLng) * n).toInt()
        val x1 = floor(lngToWorldX(region.maxLng) * n).toInt()
        // Tile y grows southward, so the north edge (maxLat) gives the smaller y.
        val y0 = floor(latToWorldYOffline(region.maxLat) * n).toInt()
        val y1 = floor(latToWorldYOffline(region.minLat) * n).toInt()
        for (x in x0..x1) {
            for (y in y0..y1) {
                // At the clamped south limit y can equal n; such rows are skipped.
                if (y < 0 || y > n - 1) continue
                // Wraps x into 0..n-1 even when it is negative.
                out.add(TileKey(z, ((x % n) + n) % n, y))
                // Checked after each add, so the list never grows past a positive limit, even
                // partway through a zoom.
                if (out.size >= limit) return out
            }
        }
    }
    return out
}

private fun latToWorldYOffline(lat: Double): Double {
    // Clamped to the Mercator square limit; at ±90° the log below would diverge.
    val latRad = lat.coerceIn(-85.05112878, 85.05112878) * PI / 180.0
    // Equator gives 0.5, and north gives values toward 0.
    return 0.5 - ln((1 + sin(latRad)) / (1 - sin(latRad))) / (4 * PI)
}

/**
 * Uses binary units and the default locale, so the decimal separator may be a comma. 1,572,864
 * bytes gives "2 МБ" because %.0f rounds 1.5 up.
 */
fun formatBytes(bytes: Long): String = when {
    bytes >= 1024L * 1024L * 1024L -> "%.1f ГБ".format(bytes / (1024.0 * 1024.0 * 1024.0))
    bytes >= 1024L * 1024L -> "%.0f МБ".format(bytes / (1024.0 * 1024.0))
    bytes >= 1024L -> "%.0f КБ".format(bytes / 1024.0)
    else -> "$bytes Б"
}

/**
 * Integer division truncates: 1999 shows as "1 тыс.".
 */
fun approxTileCountLabel(tiles: Int): String =
    if (tiles >= 1000) "${tiles / 1000} тыс." else "$tiles"
