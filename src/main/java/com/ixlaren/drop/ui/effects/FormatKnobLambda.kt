package com.ixlaren.drop.ui.effects

import kotlin.math.roundToInt

/** Readout of a Knob's value after [logValue]: whole px, or the knob's own
 *  [Knob.Num.format] for every other knob. */
fun formatKnobLambda(
    knob: Knob,
): (Float) -> String = { sl ->
    when (knob) {
        is Knob.Px -> "${logValue(sl, knob.range).roundToInt()} px"
        else -> {
            // Anything not Px must be Num; a Text knob throws ClassCastException here.
            val num = knob as Knob.Num
            num.format(snap(logValue(sl, num.range), num.step))
        }
    }
}
