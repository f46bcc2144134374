package com.ixlaren.drop.ui.rules.setups

import androidx.compose.foundation.AndroidEdgeEffectOverscrollEffect
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId

suspend fun AwaitPointerEventScope.trackOverscrollPointer(
    effect: AndroidEdgeEffectOverscrollEffect,
) {
    // Start tracking at the beginning of the gesture.
    val firstDown = awaitFirstDown(requireUnconsumed = false)
    effect.pointerId = firstDown.id
    effect.pointerPosition = firstDown.position

    // Continue updating until the gesture ends.
    do {
        val event = awaitPointerEvent(pass = PointerEventPass.Main)
        // Update pointer based on the available changes.
        val pressedPointers = event.changes.filter { it.pressed }
        // The same pointer is kept while it stays pressed. When it lifts, tracking switches to the
        // first other pressed pointer.
        val trackedPointer =
            pressedPointers.firstOrNull { it.id == effect.pointerId } ?: pressedPointers.firstOrNull()
        if (trackedPointer != null) {
            effect.pointerId = trackedPointer.id
            effect.pointerPosition = trackedPointer.position
        }
    } while (pressedPointers.isNotEmpty())

    // No pointer is tracked any more.
    effect.pointerId = PointerId(-1L)
}
