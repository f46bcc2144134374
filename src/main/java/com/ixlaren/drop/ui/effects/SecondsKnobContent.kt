package com.ixlaren.drop.ui.effects

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Content of the seconds knob: a fixed-width [SecondsInput] limited to the knob's range. */
internal fun secondsKnobContent(
    value: Float,
    seconds: Knob.Seconds,
    onChange: (Float) -> Unit,
): @Composable () -> Unit = {
    val onValueChange = remember(onChange) { { v: Float -> onChange(v) } }
    SecondsInput(value, seconds.range, onValueChange, Modifier.width(110.dp))
}
