package com.ixlaren.drop.ui.rules.editor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Drag handling for the zone canvas: dragging on an empty spot draws a new box, dragging
 * on (or near) the current box moves it. Nothing is handled until [area] has been measured.
 * [handle] holds the fixed corner of a box being drawn, or null while moving one.
 */
internal fun ZoneCanvasPointerHandler(
    density: Density,
    area: MutableState<Size>,
    onBox: (Rect) -> Unit,
    latestBox: MutableState<Rect?>,
    handle: MutableState<Offset?>
): PointerInputEventHandler = PointerInputEventHandler {
    val size = area.value
    // An unmeasured area has zero size. Returning here starts no drag detection, so touches do
    // nothing.
    if (size.width <= 0f || size.height <= 0f) return@PointerInputEventHandler
    // This 22dp margin lets a drag that starts just outside the box still move it rather than
    // start a new one.
    val slop = with(density) { 22.dp.toPx() }
    detectDragGestures(
        onDragStart = { start ->
            val box = latestBox.value
            if (box != null && box.inflate(slop).contains(start)) {
                handle.value = null
            } else {
                handle.value = start
                // The new box starts with zero size at the touch point, clipped to the canvas.
                val fresh = Rect(start, start).intersect(Rect(Offset.Zero, area.value))
                latestBox.value = fresh
                onBox(fresh)
            }
        },
        onDragEnd = { handle.value = null },
        onDragCancel = { handle.value = null },
        onDrag = { change, dragAmount ->
            change.consume()
            val box = latestBox.value ?: return@detectDragGestures
            val anchor = handle.value
            val position = change.position
            val next = if (anchor == null) {
                // The box is clipped after the move, so dragging past an edge shrinks it. For
                // example, x 80..100 moved +10 in a 100-wide area becomes 90..100.
                box.translate(dragAmount)
            } else {
                // min and max keep the rectangle well-formed whichever way the pointer goes. For
                // example, anchor (50,50) and pointer (20,70) give left 20, top 50, right 50,
                // bottom 70.
                Rect(
                    minOf(anchor.x, position.x),
                    minOf(anchor.y, position.y),
                    maxOf(anchor.x, position.x),
                    maxOf(anchor.y, position.y),
                )
            }.clampTo(area.value)
            latestBox.value = next
            onBox(next)
        },
    )
}

private fun Rect.clampTo(size: Size): Rect = Rect(
    left.coerceIn(0f, size.width),
    top.coerceIn(0f, size.height),
    right.coerceIn(0f, size.width),
    bottom.coerceIn(0f, size.height),
)
