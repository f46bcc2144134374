/*
 * Holds the row callbacks for rules and sequences, plus the suspend step that turns a rule into a
 * draft sequence. The four-argument constructor gives classId 0, which launches liftRule in the
 * view model's scope and passes a ManualTabAction to run afterwards. The Profile constructor gives
 * classId 1, which asks deleteSequenceRefusal first and then either shows the refusal or writes
 * the sequence id into the given state. liftRule stores its draft in pendingLift before calling
 * then, so the callback can rely on the draft being there.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.setRef
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.rules.editor.verbTag

import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Row callback: [classId] 0 starts the API call for the rule in the view model's scope,
 * any other value asks to delete a sequence, or shows why it can't be deleted.
 */
class RuleRowActions : Function0<Unit> {
    val classId: Int
    val vm: Any?
    val level: Any?
    val actions: DropAppActions
    val rule: Any?

    constructor(profile: Profile, sequenceId: String, actions: DropAppActions, state: MutableState<Any?>) {
        this.classId = 1
        this.vm = profile
        this.level = sequenceId
        this.actions = actions
        this.rule = state
    }

    override fun invoke() {
        when (classId) {
            0 -> {
                val model = vm as RulesViewModel
                val levelId = (level as Level).id
                val ruleId = (rule as Rule).id
                // Opens a new sequence in the editor, which takes the draft as its seed.
                val callback = ManualTabAction(1, actions)
                model.viewModelScope.launch { liftRule(model, levelId, ruleId, callback) }
            }
            else -> {
                val profile = vm as Profile
                val sequenceId = level as String
                val refusal = deleteSequenceRefusal(profile, sequenceId)
                if (refusal != null) {
                    actions.message(refusal)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    (rule as MutableState<Any?>).value = sequenceId
                }
            }
        }
    }

    constructor(model: RulesViewModel, level: Level, rule: Rule, actions: DropAppActions) {
        this.classId = 0
        this.vm = model
        this.level = level
        this.rule = rule
        this.actions = actions
    }
}

/**
 * Nothing is stored and then is not called when the rule is missing, or when no steps are left
 * after the trailing timeout is dropped, for example a rule whose only step is a ThisRule timeout.
 */
suspend fun liftRule(model: RulesViewModel, levelId: String, ruleId: String, then: () -> Any?) {
    val profile = model.repo.current()
    val rule = ruleAt(profile, levelId, ruleId) ?: return
    var steps: List<DoStep> = rule.steps
    // A trailing rule-scoped timeout is not part of the lifted behaviour.
    val last = steps.lastOrNull()
    if (last is DoStep.Timeout && last.scope == TimeoutScopeKind.ThisRule) {
        steps = steps.dropLast(1)
    }
    val first = steps.firstOrNull() ?: return
    // The profile's existing effect-set names are passed as the taken names the new sequence name
    // must avoid.
    val taken = profile.effectSets.keys
    val ruleName = rule.name
    val baseName: String = if (ruleName != null && !ruleName.isBlank()) {
        ruleName
    } else when (first) {
        is DoStep.ApplyEffect -> first.effect
        is DoStep.ApplyEffectSet -> first.set
        is DoStep.FlashScreen -> "flash " + first.word
        else -> first.setRef ?: first.verbTag()
    }
    // Locale.US keeps the lowercased result the same whatever the device locale is.
    val lowered = baseName.lowercase(Locale.US)
    // Each run of characters outside a-z and 0-9 becomes one underscore, and underscores at the
    // ends are trimmed: "Night Shift!" becomes "night_shift", while "!!!" becomes empty and falls
    // back to "set".
    val slug = Regex("[^a-z0-9]+").replace(lowered, "_").trim('_')
    val setName = uniqueSequenceName(if (slug.length == 0) "set" else slug, taken)
    model.pendingLift = LiftDraft(levelId, ruleId, setName, steps)
    then()
}
