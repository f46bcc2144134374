package com.ixlaren.drop.overlay

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import kotlin.math.abs
import kotlin.math.roundToInt

/** The window box covering [r], rounded to whole pixels and at least 1x1. */
fun coverBox(r: Rect, focusable: Boolean): WindowBox =
    WindowBox(
        r.left.roundToInt(),
        r.top.roundToInt(),
        (r.right - r.left).roundToInt().coerceAtLeast(1),
        (r.bottom - r.top).roundToInt().coerceAtLeast(1),
        false,
        focusable,
    )

/** True when [other] lies entirely inside this box. */
fun WindowBox.holds(other: WindowBox): Boolean =
    other.x >= x && other.y >= y && other.x + other.w <= x + w && other.y + other.h <= y + h

/**
 * One axis of a box stretched along [velocity]: the span grows by |velocity|·300 px, clamped to
 * 96..400, toward the side the motion heads. Returns the new start and size.
 */
internal fun roomyAxis(velocity: Float, start: Int, size: Int): Pair<Int, Int> {
    // Zero velocity leaves the axis unchanged, skipping the 96 px minimum growth.
    if (velocity == 0f) return start to size
    // Velocity 0.5 adds 150 px, so a size of 100 becomes 250.
    val grown = (abs(velocity) * 300f).coerceIn(96f, 400f).roundToInt() + size
    // Negative velocity keeps the far edge fixed: start 10, size 100, grown 250 gives start -140.
    return (if (velocity > 0f) start else start + size - grown) to grown
}

/** [box] stretched along [velocity] on each axis, as [roomyAxis] does. */
fun roomyBox(box: WindowBox, velocity: Offset): WindowBox {
    val (x, w) = roomyAxis(velocity.x, box.x, box.w)
    val (y, h) = roomyAxis(velocity.y, box.y, box.h)
    return WindowBox(x, y, w, h, box.whole, box.focusable)
}
