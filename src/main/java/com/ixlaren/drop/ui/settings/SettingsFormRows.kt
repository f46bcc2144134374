package com.ixlaren.drop.ui.settings

import androidx.compose.runtime.Composable
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.Seg

/**
 * A rate row: the value shown in Hz and a segment per option. [key] names the row and
 * [weight] is the segment row's share of the width; neither changes what is stored.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun FpsFormRow(
    key: String, title: String, value: Int, options: List<Int>, labels: List<String>,
    weight: Float, onPick: (Int) -> Unit, displayHz: Int,
) {
    // A value that is no option is the display's own rate, the option 0.
    val selected = options.indexOf(value).takeIf { it >= 0 } ?: options.indexOf(0).coerceAtLeast(0)
    FrostRow(title, subtitle = "$value Hz", stacked = true, trailing = { Seg(labels, selected, onPick, fill = true) })
}

/** A row picking one of [options] (shown as [labels]); [onSelect] gets the option. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun SelectFormRow(
    key: String, title: String, hintKey: String, options: List<String>, labels: List<String>,
    selected: String, onSelect: (String) -> Unit,
) {
    FrostRow(title, trailing = {
        Seg(labels, options.indexOf(selected).coerceAtLeast(0), { onSelect(options[it]) })
    })
}

/** The camera row: front or back. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun NewLineFormRow(key: String, title: String, selected: String, onSelect: (String) -> Unit) {
    SelectFormRow(key, title, "", BLINK_CAMERAS, BLINK_CAMERAS, selected, onSelect)
}

/**
 * Stored values, index-aligned with SPEECH_PROCESSING_LABELS, which holds the text shown for each.
 */
val SPEECH_PROCESSING = listOf("auto", "cpu", "gpu")

val SPEECH_PROCESSING_LABELS = listOf("auto", "CPU", "GPU")

val BLINK_CAMERAS = listOf("front", "back")

/**
 * Integer division drops the remainder, so 1500 ms shows as "1s" and 999 ms as "0s"; only exactly
 * 0 shows "off".
 */
fun formatSecondsGap(ms: Long): String = if (ms == 0L) "off" else "${ms / 1000}s"
val OPENSHOCK_GAP_CHOICES = listOf(0L, 2_000L, 5_000L, 15_000L, 30_000L)
