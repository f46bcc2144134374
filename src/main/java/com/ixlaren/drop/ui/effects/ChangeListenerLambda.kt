package com.ixlaren.drop.ui.effects

import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.roundToInt

/** Routes a Knob's raw value out as the right JSON primitive:
 *  a slider position through logValue -> snap -> numberJson,
 *  or a plain string trimmed to the control's maxLen. */
fun textChangeListenerLambda(
    onChange: (JsonPrimitive) -> Unit,
    knob: Knob,
): (String) -> Unit = { v ->
    onChange(JsonPrimitive(v.take((knob as Knob.Text).maxLen)))
}

/**
 * Rounded to whole px like the readout, but still sent as a Float.
 */
fun pxChangeListenerLambda(
    onChange: (JsonPrimitive) -> Unit,
    knob: Knob,
): (Float) -> Unit = { sl ->
    onChange(JsonPrimitive(logValue(sl, (knob as Knob.Px).range).roundToInt().toFloat()))
}

/**
 * Snapped the same way as the readout, so both show one value.
 */
fun numChangeListenerLambda(
    onChange: (JsonPrimitive) -> Unit,
    knob: Knob,
): (Float) -> Unit = { sl ->
    val num = knob as Knob.Num
    onChange(numberJson(snap(logValue(sl, num.range), num.step), num.step))
}

/**
 * Takes a real value, not a slider position, so logValue is skipped.
 */
fun numStepChangeListenerLambda(
    onChange: (JsonPrimitive) -> Unit,
    knob: Knob,
): (Float) -> Unit = { v ->
    val num = knob as Knob.Num
    onChange(numberJson(snap(v, num.step), num.step))
}
