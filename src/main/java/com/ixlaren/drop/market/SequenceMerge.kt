package com.ixlaren.drop.market

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger

fun isMirrorFor(rule: Rule, set: String): Boolean {
    if (rule.trigger !is Trigger.Manual) return false
    // Timeouts scoped to this rule are ignored. Exactly one other step must remain, and it must
    // apply the given set.
    val acts = rule.steps.filter { it !is DoStep.Timeout || it.scope != TimeoutScopeKind.ThisRule }
    val step = acts.singleOrNull() ?: return false
    return step is DoStep.ApplyEffectSet && step.set == set
}

/** [isMirrorFor] read from the rule's side. */
@JvmName("ruleIsMirrorFor")
fun Rule.isMirrorFor(set: String): Boolean = isMirrorFor(this, set)

/**
 * Lands the imported set [oldId] of [imported] in [sets] under [chosen], or under the first of
 * "chosen 2", "chosen 3", ... that is free or already holds the same steps, and returns that id.
 * The set is written there at once, so a later set can't land on the same id.
 */
fun mergeSequenceSetsFree(sets: MutableMap<String, List<DoStep>>, imported: Profile, chosen: String, oldId: String): String {
    val steps = imported.effectSets[oldId].orEmpty()
    var id = chosen
    var n = 2
    while (sets[id] != null && sets[id] != steps) id = "$chosen ${n++}"
    sets[id] = steps
    return id
}
