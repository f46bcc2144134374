package com.ixlaren.drop.ui.rules.editor

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.setRef

val STUCK_EXEMPT_TYPES = setOf("clear", "type_to_unlock", "type_unlock", "screen_shutdown")

/** Whether any of `steps`, or a set they run, puts a whole-screen effect up for longer than ten minutes
 *  without a mantra to end it. `visited` keeps each set from being followed twice. */
internal fun screenStuckRisky(
    exemptTypes: Set<String>,
    rule: Rule,
    visited: LinkedHashSet<String>,
    sets: Map<String, List<DoStep>>,
    steps: List<DoStep>,
): Boolean = steps.any { step ->
    if (step is DoStep.ApplyEffect) {
        // Effects that are not whole-screen, and exempt types, never count as risky.
        if (step.scope != Scope.WholeScreen || step.effect in exemptTypes) return@any false
        val lifetime = step.length ?: rule.lifetime
        // Only a For of at most 600000 ms, or a MantraSpoken lifetime, is safe; any other lifetime
        // counts.
        !(if (lifetime is Lifetime.For) lifetime.durationMs <= 600_000L else lifetime is Lifetime.MantraSpoken)
    } else {
        val setRef = step.setRef ?: return@any false
        // add returns false for a set already seen, which ends cycles between sets.
        visited.add(setRef) && screenStuckRisky(exemptTypes, rule, visited, sets, sets[setRef] ?: emptyList())
    }
}

/** Whether [rule] can leave the screen covered with nothing to lift it; see [screenStuckRisky]. */
fun screenStuckRisk(exemptTypes: Set<String>, rule: Rule, sets: Map<String, List<DoStep>>): Boolean =
    screenStuckRisky(exemptTypes, rule, LinkedHashSet(), sets, rule.steps)
