package com.ixlaren.drop.core.model

import kotlin.math.abs

/**
 * The groups are the sign, optional hours, minutes, then one or two second digits, so "1:02:03"
 * and "-5:07" both match.
 */
val TIMER_INPUT = Regex("^(-?)(?:(\\d+):)?(\\d+):(\\d{1,2})$")
/**
 * Takes an optional sign and dollar sign, whole units, then at most two cent digits, so "-$3.5"
 * matches.
 */
val MONEY_INPUT = Regex("^(-?)\\$?(\\d+)(?:\\.(\\d{1,2}))?$")

/**
 * Pick the display format for [name], falling back to [VarFormat.Number].
 */
fun Map<String, VarDecl>.formatOf(name: String): VarFormat =
    this[name]?.format ?: VarFormat.Number

/** Format [value] according to [format]. Null renders as blank. */
fun formatVar(value: Long?, format: VarFormat): String = when (value) {
    null -> ""
    else -> when (format.ordinal) {
        // The first two formats both render as a plain integer.
        0, 1 -> value.toString()
        2 -> {
            // Negative values show as 0:00. For example, 3725 renders as 1:02:05.
            val clamped = value.coerceIn(0L, 359_999L) // cap at 99:59:59 to keep the width sane
            val hours = clamped / 3600
            val minutes = (clamped % 3600) / 60
            val seconds = clamped % 60
            if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
            else "%d:%02d".format(minutes, seconds)
        }
        3 -> {
            val sign = if (value < 0) "-" else ""
            val magnitude = if (value < 0) -value else value
            // Unsigned arithmetic keeps Long.MIN_VALUE's magnitude correct.
            "%s\$%d.%02d".format(
                sign,
                (magnitude.toULong() / 100uL).toLong(),
                (magnitude.toULong() % 100uL).toLong(),
            )
        }
        else -> throw NoWhenBranchMatchedException()
    }
}

/** Format a delta with an explicit sign prefix (`+12`, `-5`, `+$0.50`, `-0:30`). */
fun formatVarDelta(delta: Long, format: VarFormat): String {
    val sign = if (delta < 0) "-" else "+"
    // abs(Long.MIN_VALUE) stays negative, so the extreme delta is rendered one unit short instead.
    val magnitude = if (delta == Long.MIN_VALUE) Long.MAX_VALUE else abs(delta)
    return sign + formatVar(magnitude, format)
}
