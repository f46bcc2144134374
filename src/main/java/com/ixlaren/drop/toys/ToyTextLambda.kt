/*
 * Collects small standalone functions and lambdas: label and number formatters, Json builder
 * settings, Compose draw-scope painters for edges, hairlines, an accent bar and debug bounds, and
 * sort keys for effect instances. The template renderer and the engine factory are the only
 * members that reach outside their argument or receiver. The overlay restorer turns a saved list
 * of strings back into an Overlay.
 */
package com.ixlaren.drop.toys

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.usesNsfw
import com.ixlaren.drop.core.model.usesText
import com.ixlaren.drop.core.service.EngineGateway
import com.ixlaren.drop.ffi.NativeInit
import com.ixlaren.drop.overlay.DebugMagenta
import com.ixlaren.drop.overlay.EffectInstance
import com.ixlaren.drop.overlay.drawTier
import com.ixlaren.drop.service.ControlNotice
import com.ixlaren.drop.ui.Overlay
import com.ixlaren.drop.ui.theme.DropColors
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonBuilder

internal fun kindLevelLabel(it: KindState): CharSequence =
    "${it.kind.label} ${it.level}%"

internal fun configureLenientJson(it: JsonBuilder): Unit {
    it.ignoreUnknownKeys = true
}

internal fun hexByte(b: Byte): CharSequence =
    "%02x".format(b)

internal fun configureLenientJsonWithoutNulls(it: JsonBuilder): Unit {
    it.ignoreUnknownKeys = true
    // With this off, null properties are left out when encoding, and missing nullable fields
    // decode as null.
    it.explicitNulls = false
}

// Renders placeholders through the live engine; falls back to the raw template.
internal val renderTemplate: (String) -> String = {
    EngineGateway.runtime?.live?.let { live ->
        if (it.contains('{')) runCatching { live.engine.renderText(it) }.getOrDefault(it) else it
    } ?: it
}

/**
 * Strokes a 2px outline inset by 1px so it stays inside the bounds, then a centered box a quarter
 * of the width and height; for example, 200x100 gives a 50x25 box at (75, 37.5).
 */
internal val drawDebugBounds: DrawScope.() -> Unit = {
    drawRect(DebugMagenta, Offset(1f, 1f), Size(size.width - 2f, size.height - 2f), style = Stroke(2f))
    val sz = Size(size.width * 0.25f, size.height * 0.25f)
    drawRect(
        DebugMagenta,
        Offset((size.width - sz.width) / 2f, (size.height - sz.height) / 2f),
        sz,
        style = Stroke(2f),
    )
}

internal val ignoreLong: (Long) -> Unit = {
}

internal val identityString = { it: String? ->
    it
}

internal val effectDrawTier = { it: EffectInstance ->
    drawTier(it.spec)
}

internal val effectZ = { it: EffectInstance ->
    it.z
}

internal val effectStartOrder = { it: EffectInstance ->
    it.startOrder
}

internal val identityLong: (Long) -> Long = {
    it
}

/**
 * Divides by 1e6 and keeps one decimal, with Locale.ROOT so the separator is always a dot; for
 * example, 2_340_000 gives "2.3".
 */
internal fun formatMillionths(d: Long): CharSequence =
    "%.1f".format(Locale.ROOT, d / 1e6)

internal fun formatMillionthsLabel(ms: Long): CharSequence =
    "%.1f".format(Locale.ROOT, ms / 1e6)

/**
 * Pairs the nsfw flag with the text flag; a null profile gives false to false.
 */
internal val profileContentFlags = { it: Profile? ->
    (it?.usesNsfw() == true) to (it?.usesText() == true)
}

internal val whoHasControlOf = ControlNotice::whoHasControl

internal val configureJsonIgnoringUnknownKeys: (JsonBuilder) -> Unit = {
    it.ignoreUnknownKeys = true
}

internal fun createFfiToyEngine(it: ToyEngineConfig): FfiToyEngine {
    // Loads the native library first, so it is in place when the FfiToyEngine is built.
    NativeInit.load()
    return FfiToyEngine(it)
}

internal val toyKindLabel: (ToyKind) -> String = {
    it.label
}

/**
 * Entry 0 selects the overlay, and entries 1 and 2 are its arguments; getOrNull makes missing
 * entries null, so ["rule", "a"] gives RuleEdit("a", null). A setup step that is missing or not a
 * number becomes 0, and an unknown or missing tag returns null.
 */
internal val restoreOverlay: (List<String?>) -> Overlay? = {
    when (it.getOrNull(0)) {
        "setup" -> Overlay.Setup(it.getOrNull(1)?.toIntOrNull() ?: 0)
        "profiles" -> Overlay.Profiles
        "rule" -> Overlay.RuleEdit(it.getOrNull(1), it.getOrNull(2))
        "seq" -> Overlay.SequenceEdit(it.getOrNull(1))
        "effect" -> Overlay.EffectEdit(it.getOrNull(1), it.getOrNull(2))
        "account" -> Overlay.Account(it.getOrNull(1))
        "support" -> Overlay.Support
        else -> null
    }
}

/**
 * Draws the line half a dp down, so the 1dp stroke lies fully inside the top edge.
 */
internal val drawTopEdgeLine: DrawScope.() -> Unit = {
    drawLine(
        DropColors.Edge,
        Offset(0f, 1.dp.toPx() / 2),
        Offset(size.width, 1.dp.toPx() / 2),
        1.dp.toPx()
    )
}

internal val acceptAnyInt: (Int) -> Boolean = {
    true
}

/**
 * Centers the 1dp stroke half a dp above the bottom, so it ends flush with the bottom edge.
 */
internal val drawBottomHairline: DrawScope.() -> Unit = {
    drawLine(
        DropColors.Hair,
        Offset(0f, size.height - 0.5.dp.toPx()),
        Offset(size.width, size.height - 0.5.dp.toPx()),
        1.dp.toPx()
    )
}

internal val clearSemantics: SemanticsConfiguration.() -> Unit = {}

internal val drawTopHairline: DrawScope.() -> Unit = {
    drawLine(
        DropColors.Hair,
        Offset(0f, 1.dp.toPx() / 2),
        Offset(size.width, 1.dp.toPx() / 2),
        1.dp.toPx()
    )
}

/**
 * Locale.US keeps the dot as the decimal separator, so 1.5f gives "1.50".
 */
internal val formatTwoDecimals: (Float) -> String = {
    "%.2f".format(Locale.US, it)
}

internal val drawAccentBar: DrawScope.() -> Unit = {
    drawRect(color = DropColors.Acc, size = Size(4.dp.toPx(), this.size.height))
}

/**
 * A 2dp stroke centered at x = 1dp covers the band from 0 to 2dp.
 */
internal val drawAccentSoftLine: DrawScope.() -> Unit = {
    drawLine(
        color = DropColors.AccSoft,
        start = Offset(1.dp.toPx(), 0f),
        end = Offset(1.dp.toPx(), this.size.height),
        strokeWidth = 2.dp.toPx(),
    )
}

/**
 * roundToInt sends halves upward, so 49.5f gives "50%".
 */
internal val percentLabel: (Float) -> String = {
    "${it.roundToInt()}%"
}

internal val roundedLabel: (Float) -> String = {
    "${it.roundToInt()}"
}
