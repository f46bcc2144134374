package com.ixlaren.drop.ui.rules.setups

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

// While aiming, a press or drag on the stage places the point at the touched spot.
class SpiralFormKtSpiralStagePointerHandler(
    private val place: MutableState<(Double, Double) -> Unit>,
    private val aiming: Boolean,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // When not aiming, no gesture is awaited and touches on the stage place nothing.
        if (aiming) {
            awaitEachGesture {
                val down = awaitFirstDown()
                // The down and every drag change are consumed, so other pointer handlers see them
                // as already used.
                down.consume()
                placeAt(place, down.position)
                drag(down.id) { change ->
                    placeAt(place, change.position)
                    change.consume()
                }
            }
        }
    }
}

// Reports the position as fractions of the stage size, clamped to 0..1 and rounded to three decimals.
private fun AwaitPointerEventScope.placeAt(place: MutableState<(Double, Double) -> Unit>, position: Offset) {
    // A zero-size stage is skipped, which avoids dividing by zero.
    if (size.width > 0 && size.height > 0) {
        // place.value is read on every event, so the latest callback is used without restarting
        // the handler.
        val onPlace = place.value
        val x = (position.x / size.width).coerceIn(0.0f, 1.0f)
        val scale = 1000f
        // On a width of 300, x = 100 gives 0.3333, which becomes 333 and then 0.333. Touches past
        // an edge give 1.0 or 0.0.
        onPlace(
            (x * scale).roundToInt() / 1000.0,
            ((position.y / size.height).coerceIn(0.0f, 1.0f) * scale).roundToInt() / 1000.0,
        )
    }
}
