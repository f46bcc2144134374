/*
 * A single callback whose invoke, chosen by id, either passes an edited copy of a step or trigger
 * to a callback or toggles a rule's enabled flag. The type of value depends on id.
 */
package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Trigger

/** Shared callback holder; [id] picks what [onStep] and [step] stand for. */
class StepFieldsColorCallback(val onStep: Any, val step: Any, val id: Int) : Function1<Any, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any) {
        return when (id) {
            // Hands onStep a copy with only bg replaced; the held step itself is unchanged.
            0 -> {
                (onStep as (DoStep) -> Unit).invoke((step as DoStep.FlashScreen).copy(bg = value as HexColor))
                Unit
            }
            // Here onStep holds a RulesViewModel and step a Rule; value is the new enabled state.
            1 -> {
                (onStep as RulesViewModel).setRuleEnabled(null, (step as Rule).id, value as Boolean)
                Unit
            }
            else -> {
                // Unwraps the HexColor, because the trigger's colour field takes the raw value.
                val hex = (value as HexColor).value
                (onStep as (Trigger) -> Unit).invoke((step as Trigger.Colour).copy(colour = hex))
                Unit
            }
        }
    }
}
