@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.offset
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

enum class ButtonVariant { Primary, Secondary, Outline, Ghost, Quiet, Danger }

enum class ButtonSize { Small, Big }

enum class IconButtonVariant { Plain, On, Danger }

enum class Tone { Acc, Ok, Warn, Err, Mut }

enum class MenuTone { Default, On, Danger }

enum class StatusTone { Ok, Warn, Err, Off }

enum class ValueTone { Def, Acc, Mut, Warn, Err, Bad }

enum class RuleChipTone { Plain, Accent, Warn }

enum class CoverSize { S, M, Wide, Banner }

enum class PowerState { Off, On, Locked }

/** Units a duration is typed in; factorMs converts one unit to milliseconds. */
enum class DurationUnit(val label: String, val factorMs: Long) {
    Seconds("seconds", 1_000L),
    Minutes("minutes", 60_000L),
    Hours("hours", 3_600_000L),
}

/** The colour text and icons of a tone are drawn in. */
fun Tone.ink(): Color =
    when (this) {
        Tone.Acc -> DropColors.Acc
        Tone.Ok -> DropColors.Ok
        Tone.Warn -> DropColors.Warn
        Tone.Err -> DropColors.Err
        Tone.Mut -> DropColors.Mut
    }

internal fun StatusTone.ink(): Color =
    when (this) {
        StatusTone.Ok -> DropColors.Ok
        StatusTone.Warn -> DropColors.Warn
        StatusTone.Err -> DropColors.Err
        StatusTone.Off -> DropColors.Mut
    }

internal fun ValueTone.ink(): Color =
    when (this) {
        ValueTone.Def -> DropColors.Tx
        ValueTone.Acc -> DropColors.Acc
        ValueTone.Mut -> DropColors.Mut
        ValueTone.Warn -> DropColors.Warn
        ValueTone.Err, ValueTone.Bad -> DropColors.Err
    }

// Duration text. Negative input counts as zero everywhere: a time that has passed shows as none left.

/** Milliseconds as seconds for a text field: whole seconds plain, else up to two decimals ("1.5"). */
fun formatSeconds(ms: Long): String {
    val s = (ms.coerceAtLeast(0L) / 10L) / 100.0
    return if (s % 1.0 == 0.0) s.toLong().toString() else s.toString().trimEnd('0')
}

/** Typed seconds ("1.5") as milliseconds, or null when the text isn't a non-negative number. */
fun parseSeconds(text: String): Long? = parseUnitMs(text, DurationUnit.Seconds)

/** A duration in its two largest units: "45s", "1.5s", "5m", "1m 30s", "2h", "1h 5m", "3d 4h". */
fun formatDurationCompact(ms: Long): String {
    val total = ms.coerceAtLeast(0L)
    if (total < 60_000L) return formatSeconds(total) + "s"
    val s = total / 1000L
    val (big, small) = when {
        s >= 86_400L -> (s / 86_400L to "d") to (s % 86_400L / 3600L to "h")
        s >= 3600L -> (s / 3600L to "h") to (s % 3600L / 60L to "m")
        else -> (s / 60L to "m") to (s % 60L to "s")
    }
    return if (small.first == 0L) "${big.first}${big.second}" else "${big.first}${big.second} ${small.first}${small.second}"
}

/** Whole minutes left, rounded up so any time left shows at least "1m": "2m", "1h 5m". */
fun formatMinutesCompact(ms: Long): String {
    val m = (ms.coerceAtLeast(0L) + 59_999L) / 60_000L
    return if (m >= 60L) "${m / 60L}h ${m % 60L}m" else "${m}m"
}

/** A clock-style countdown: "4:05", "1:02:03", or "2d 03:04:05" past a day. */
fun formatCountdown(ms: Long): String {
    val s = ms.coerceAtLeast(0L) / 1000L
    val d = s / 86_400L
    val h = s % 86_400L / 3600L
    val m = s % 3600L / 60L
    val sec = s % 60L
    return when {
        d > 0L -> String.format(Locale.US, "%dd %02d:%02d:%02d", d, h, m, sec)
        h > 0L -> String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
        else -> String.format(Locale.US, "%d:%02d", m, sec)
    }
}

/** A duration as an amount of the largest unit it reaches (5 400 000 ms gives 1.5 to Hours). */
fun splitDuration(ms: Long): Pair<Double, DurationUnit> {
    val unit = DurationUnit.entries.last { it == DurationUnit.Seconds || abs(ms) >= it.factorMs }
    return ms.toDouble() / unit.factorMs to unit
}

/** Milliseconds shown in [unit], to two decimals with trailing zeros dropped. */
fun formatUnitMs(ms: Long, unit: DurationUnit): String {
    val value = ms.toDouble() / unit.factorMs
    val rounded = (100 * value).roundToLong() / 100.0
    // Values that round to zero keep six decimals, so small amounts stay visible.
    if (rounded <= 0.0) return String.format(Locale.US, "%.6f", value).trimEnd('0').trimEnd('.')
    return if (rounded % 1.0 == 0.0) rounded.toLong().toString() else rounded.toString()
}

// Modifiers of the kit.

/** Fades a control that is off; [alpha] is its opacity while disabled. */
fun Modifier.frostDisabled(enabled: Boolean, alpha: Float): Modifier = if (enabled) this else alpha(alpha)

/** A one-pixel hairline along the top edge, between stacked rows. */
fun Modifier.hairlineTop(): Modifier = drawBehind {
    drawLine(DropColors.Hair, Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx())
}

/** A ring drawn inside the bounds, so it takes no layout space. */
fun Modifier.insetRing(color: Color, shape: Shape, width: Dp): Modifier = border(width, color, shape)

/**
 * Widens the touch area of what follows by [spill] on each side without moving the content or
 * growing the reported size.
 */
fun Modifier.touchSpill(spill: Dp): Modifier = layout { measurable, constraints ->
    val p = spill.roundToPx()
    val placeable = measurable.measure(constraints.offset(2 * p, 2 * p))
    layout(placeable.width - 2 * p, placeable.height - 2 * p) { placeable.place(-p, -p) }
}.padding(spill)

/** Fades and lifts a list surface in, staggered by its [index]. */
fun Modifier.frostSurfaceReveal(index: Int): Modifier = composed {
    val t = remember { Animatable(0f) }
    LaunchedEffect(Unit) { t.animateTo(1f, tween(220, delayMillis = 40 * index.coerceAtMost(8))) }
    graphicsLayer {
        alpha = t.value
        translationY = (1f - t.value) * 8.dp.toPx()
    }
}
