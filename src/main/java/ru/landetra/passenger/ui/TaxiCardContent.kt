/*
 * Draws the body of a price card inside a column. It starts with a header row holding a bold title
 * and an outlined badge, then shows a commission note and a separator. After that comes one status
 * block chosen from shared state, and last an optional button that saves the route as a favorite.
 * All input arrives as MutableState holders passed to the constructor, and reading their values
 * during invoke makes the card recompose when any of them changes. The status block picks, in this
 * order, a calculating message, the quote details, a failure message or an entry hint. The
 * openEnded flag switches the wording between a metered ride and a fixed price, and it also hides
 * the favorite button.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.BorderStrokeKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height_3ABfNKs
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SurfaceKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.Pair
import ru.landetra.passenger.data.FavoriteDraft
import ru.landetra.passenger.data.RidePricing

/**
 * Content of the home screen's price card: tariff header, the current quote (or a hint),
 * and the action for saving a fixed-destination route as a favorite.
 */
internal class TaxiCardContent(
    private val openEnded: MutableState<Boolean>,
    private val quoting: MutableState<Boolean>,
    private val quote: MutableState<RidePricing?>,
    private val pickup: MutableState<String>,
    private val dropoff: MutableState<String>,
    private val pickupPoint: MutableState<Pair<Double, Double>?>,
    private val dropoffPoint: MutableState<Pair<Double, Double>?>,
    private val favoriteRoute: MutableState<FavoriteDraft?>,
    private val favoriteTitle: MutableState<String>,
    private val saveFavoriteVisible: MutableState<Boolean>
) : (ColumnScope, Composer, Int) -> Unit {

    /**
     * Runs as the column's content lambda and emits UI through the composer, so each start call
     * below must be matched by its end call in the same pass, or the composition goes out of step.
     */
    override fun invoke(taxiCard: ColumnScope, composer: Composer, i: Int) {
        // When the composer allows skipping and the incoming flags report no change, the whole
        // body is skipped and the UI emitted last time stays on screen.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // A trace section is opened only while a trace is recording, and the matching end at
            // the bottom is guarded by the same check.
            if (isTraceInProgress()) {
                traceEventStart(342159088, i, -1,
                    "ru.landetra.passenger.ui.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:1661)")
            }
            // The row spans the full width, pushes its two children to opposite edges and centres
            // them vertically.
            val modifier = Modifier.fillMaxWidth()
            val spaceBetween = Arrangement.SpaceBetween
            val centerVertically = Alignment.CenterVertically
            // Inlined Row: header title on the left, tariff badge on the right
            sourceInformationMarkerStart(composer, 693286680,
                "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
            // The measure policy is built from the arrangement and alignment above and is attached
            // to the layout node below.
            val rowMeasurePolicy = rowMeasurePolicy(spaceBetween, centerVertically, composer, 54)
            sourceInformationMarkerStart(composer, -1323940314,
                "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            // The key hash, the current locals and the materialized modifier are all read before
            // the node is opened, so they describe this position in the tree.
            val currentCompositeKeyHash = currentCompositeKeyHash(composer, 0)
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val modifier2 = materializeModifier(composer, modifier)
            val constructor = ComposeUiNode.Companion.Constructor
            sourceInformationMarkerStart(composer, -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            // Emitting a layout node requires a UI applier, and any other applier fails here
            // before a node is started.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // A new node is created on first composition; on later passes the existing node is
            // reused and only the setters below update it.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val composer5 = Updater.constructor_impl(composer)
            Updater.set_impl_2(composer5, rowMeasurePolicy,
                ComposeUiNode.Companion.SetMeasurePolicy)
            Updater.set_impl_2(composer5, currentCompositionLocalMap,
                ComposeUiNode.Companion.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The key hash is written to the node only when the node is new or the hash changed
            // since the last pass, so unchanged recompositions skip that write.
            if (composer5.inserting || composer5.rememberedValue() != currentCompositeKeyHash) {
                composer5.updateRememberedValue(currentCompositeKeyHash)
                composer5.apply(currentCompositeKeyHash, setCompositeKeyHash)
            }
            Updater.set_impl_2(composer5, modifier2, ComposeUiNode.Companion.SetModifier)
            sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
            val scope = RowScopeInstance
            // Left child of the row: the bold white title text.
            TextKt.Text__4IGK_g("Основной", null, Color.Companion.getWhite_0d7_KjU(), 0L, null, FontWeight.Companion.getBold(),
                null, 0L, null, null, 0L, 0, false, 0, 0, null,
                MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getTitleMedium(),
                composer, 196998, 0, 65498)
            // Right child of the row: a badge surface with 10 dp rounded corners and a 1 dp
            // outline border, whose content is supplied by a shared singleton lambda.
            val taxiSurfaceHigh = taxiSurfaceHigh
            val dp: Dp = 10.dp
            val shape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(dp)
            SurfaceKt.Surface_T9BRK9s(null,
                shape,
                taxiSurfaceHigh, 0L, 0.0f, 0.0f, BorderStrokeKt.BorderStroke_cXLIe8U(1.dp, taxiOutline),
                `ComposableSingletons$HomeScreenKt`.INSTANCE.`getLambda_5$app_release`(),
                composer, 14156160, 57)
            // This end and the three after endNode close, from the inside out, the row content,
            // the reusable node, the layout and the row markers opened above, while endNode closes
            // the node started with startReusableNode.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            SpacerKt.Spacer(Modifier.height_3ABfNKs(8.dp), composer, 6)
            // The commission note says either that a metered total comes at the end or that the
            // price is known in advance, depending on openEnded.
            TextKt.Text__4IGK_g(
                if (openEnded.value) "Без комиссии. Итог посчитает таксометр в конце поездки." else "Без комиссии. Цена известна до заказа.",
                null, taxiMuted, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null,
                MaterialTheme.INSTANCE.getTypography(composer,
                    MaterialTheme.`$stable`).getBodyMedium(), composer, 384, 0, 65530)
            SpacerKt.Spacer(Modifier.height_3ABfNKs(10.dp), composer, 6)
            TaxiSeparator(null, composer, 0, 1)
            SpacerKt.Spacer(Modifier.height_3ABfNKs(10.dp), composer, 6)
            // Exactly one status branch runs, checked in order. Each branch opens its own replace
            // group with a distinct key, so switching branches replaces the emitted content
            // instead of mixing it with the old content.
            if (quoting.value) {
                composer.startReplaceGroup(626650446)
                TextKt.Text__4IGK_g("Считаем стоимость…", null, taxiMuted, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null,
                    MaterialTheme.INSTANCE.getTypography(composer,
                        MaterialTheme.`$stable`).getBodyLarge(), composer, 390, 0, 65530)
                composer.endReplaceGroup()
            } else if (quote.value != null) {
                composer.startReplaceGroup(-2048402332)
                // The null check above makes this value non-null; it is read again from the state.
                val ridePricing = quote.value!!
                if (openEnded.value) {
                    composer.startReplaceGroup(-2048390304)
                    // Open-ended rides show finalPrice as a starting price, followed by the meter
                    // rates when the quote carries them.
                    TextKt.Text__4IGK_g("От ${ridePricing.finalPrice} ₽ · по таксометру", null, taxiMuted,
                        0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        MaterialTheme.INSTANCE.getTypography(composer,
                            MaterialTheme.`$stable`).getBodyLarge(), composer, 384, 0, 65530)
                    val meter = ridePricing.meter
                    if (meter != null) {
                        // Prices come in kopecks, distances in metres
                        val builder = StringBuilder()
                        // Integer division truncates to whole units. For example, baseFare 15050
                        // and perKm 2599 produce 150 and 25 in this line.
                        builder.append(
                            "Посадка ${meter.baseFare / 100} ₽ + ${meter.perKm / 100} ₽/км по городу")
                        // The highway part appears only when the intercity rate is positive. For
                        // example, intercityFromM 25500 shows as 25 km and perKmIntercity 3000
                        // shows as 30 per km.
                        if (meter.perKmIntercity > 0) {
                            builder.append(
                                ", с ${meter.intercityFromM / 1000} км — ${meter.perKmIntercity / 100} ₽/км по трассе"
                            )
                        }
                        // The per-minute rate is always appended last, after the optional highway
                        // part.
                        builder.append(" + ${meter.perMinute / 100} ₽/мин")
                        TextKt.Text__4IGK_g(builder.toString(), null, taxiMuted, 0L, null, null, null, 0L, null, null, 0L,
                            0, false, 0, 0, null, MaterialTheme.INSTANCE.getTypography(composer,
                                MaterialTheme.`$stable`).getBodyMedium(), composer, 384, 0, 65530)
                        // This group wraps the optional free-distance line, so the slots that
                        // follow keep their position whether or not the line appears.
                        composer.startReplaceGroup(626704905)
                        // Only a positive free distance is shown, and its text comes from
                        // formatFreeDistance.
                        if (meter.freeDistanceM > 0) {
                            TextKt.Text__4IGK_g("${formatFreeDistance(meter.freeDistanceM)} входит в посадку — дальше по счётчику",
                                null, taxiMuted, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                                null,
                                MaterialTheme.INSTANCE.getTypography(composer,
                                    MaterialTheme.`$stable`).getBodyMedium(), composer, 384, 0, 65530)
                        }
                        composer.endReplaceGroup()
                    }
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(-2046481138)
                    // Fixed-price rides show finalPrice as the tariff price, with no meter
                    // details.
                    TextKt.Text__4IGK_g("Цена по тарифу: ${ridePricing.finalPrice} ₽", null, taxiMuted, 0L, null, null,
                        null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        MaterialTheme.INSTANCE.getTypography(composer,
                            MaterialTheme.`$stable`).getBodyLarge(), composer, 384, 0, 65530)
                    composer.endReplaceGroup()
                }
                // Only the first note is shown, and an empty list shows nothing; the replace group
                // around it keeps the slot layout stable in both cases.
                val firstOrNull = ridePricing.notes.firstOrNull()
                composer.startReplaceGroup(626737985)
                if (firstOrNull != null) {
                    TextKt.Text__4IGK_g(firstOrNull, null, taxiMuted, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                        null, MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getBodyMedium(), composer,
                        384, 0, 65530)
                }
                composer.endReplaceGroup()
                // Listed price reasons take precedence. The auction line appears only when there
                // are no reasons and the multiplier is above 1.0; otherwise an empty group is
                // emitted.
                if (!ridePricing.priceReasons.isEmpty()) {
                    composer.startReplaceGroup(-2045438391)
                    SpacerKt.Spacer(Modifier.height_3ABfNKs(6.dp), composer, 6)
                    TextKt.Text__4IGK_g("Почему цена выше", null, Color.Companion.getWhite_0d7_KjU(), 0L, null, FontWeight.Companion.getBold(),
                        null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        MaterialTheme.INSTANCE.getTypography(composer,
                            MaterialTheme.`$stable`).getBodyMedium(), composer, 196998, 0, 65498)
                    for (str in ridePricing.priceReasons) {
                        TextKt.Text__4IGK_g(str, null, taxiMuted, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0,
                            0, null, MaterialTheme.INSTANCE.getTypography(composer,
                                MaterialTheme.`$stable`).getBodyMedium(), composer, 384, 0, 65530)
                    }
                    composer.endReplaceGroup()
                } else if (ridePricing.auctionMultiplier > 1.0) {
                    composer.startReplaceGroup(-2044603344)
                    // Missing demand or supply counts display as 0, and the surge is truncated to
                    // whole roubles, so 12345 kopecks shows as 123.
                    val demandCount = ridePricing.demandCount ?: 0
                    val supplyCount = ridePricing.supplyCount ?: 0
                    val auctionSurgeKopecks = ridePricing.auctionSurgeKopecks / 100
                    // The multiplier is rounded to two decimals, so 1.257 becomes 1.26. The format
                    // follows the default locale, so the decimal separator may be a comma on some
                    // devices.
                    val format = "%.2f".format(ridePricing.auctionMultiplier)
                    TextKt.Text__4IGK_g("Спрос выше предложения: $demandCount заказ(ов) и $supplyCount машин рядом — надбавка $auctionSurgeKopecks ₽ (×$format)",
                        null, taxiMuted, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                        null, MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getBodyMedium(), composer,
                        384, 0, 65530)
                    composer.endReplaceGroup()
                } else {
                    // For the case with no extra price information, this empty group gives the
                    // branch the same group shape as the other two.
                    composer.startReplaceGroup(-2043991187)
                    composer.endReplaceGroup()
                }
                composer.endReplaceGroup()
            } else if (pickup.value.trim().length >= 3 && (openEnded.value || dropoff.value.trim().length >= 3)) {
                composer.startReplaceGroup(626823240)
                TextKt.Text__4IGK_g("Не удалось рассчитать стоимость. Измените адрес и повторите.",
                    null, taxiMuted, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null,
                    MaterialTheme.INSTANCE.getTypography(composer,
                        MaterialTheme.`$stable`).getBodyMedium(), composer, 390, 0, 65530)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(626806813)
                // Hint shown before the addresses are entered: open-ended rides ask only for the
                // pickup, and fixed rides ask for both addresses.
                TextKt.Text__4IGK_g(
                    if (openEnded.value) "Укажите адрес подачи — стоимость посчитает таксометр." else "Укажите адреса подачи и назначения — цена рассчитается автоматически.",
                    null, taxiMuted, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null,
                    MaterialTheme.INSTANCE.getTypography(composer,
                        MaterialTheme.`$stable`).getBodyMedium(), composer, 384, 0, 65530)
                composer.endReplaceGroup()
            }
            SpacerKt.Spacer(Modifier.height_3ABfNKs(4.dp), composer, 6)
            // The save-favorite button appears only for fixed-destination rides whose dropoff is
            // not blank.
            if (!openEnded.value && !dropoff.value.isBlank()) {
                composer.startReplaceGroup(626843666)
                // The click handler is created once and stored in the composition, and later
                // passes get the same instance back. It captures the state holders rather than
                // their values, so a click reads the addresses and points as they are at that
                // moment.
                var rememberedValue = composer.rememberedValue()
                if (rememberedValue == Composer.Companion.getEmpty()) {
                    val composer7 = composer
                    val obj = {
                        openSaveCurrentFavorite(openEnded, dropoff, pickup, pickupPoint, dropoffPoint,
                            favoriteRoute, favoriteTitle, saveFavoriteVisible)
                    }
                    composer7.updateRememberedValue(obj)
                    rememberedValue = obj
                }
                val function0 = rememberedValue as Function0<Unit>
                composer.endReplaceGroup()
                // The button label comes from a shared singleton lambda, and a click runs the
                // remembered handler.
                ButtonKt.TextButton(function0, null, false, null, null, null, null, null, null,
                    `ComposableSingletons$HomeScreenKt`.INSTANCE.`getLambda_6$app_release`(),
                    composer, 805306374, 510)
            }
            // Closes the trace section opened at the top, under the same recording check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
