package com.ixlaren.drop.ui.rules

import android.content.Context

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.ui.DropAppActions

/**
 * Content of a rule row: remembers the row's callbacks and hands them to [RuleRowMenu].
 * Only manual rules get a [FireGate].
 */
class RuleRowContent(
    val rule: Rule,
    val level: Level,
    val profile: Profile,
    val actions: DropAppActions,
    val context: Context,
    val vm: RulesViewModel,
    val sessionOnState: State<*>,
    val deleteRuleState: MutableState<Any?>,
) : Function2<Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        // Skips the body when no parameter changed and no recompose is forced. skipToGroupEnd
        // keeps the previous output.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            val level = this.level
            val levelId = level.id
            val levels = profile.levels
            val rule = this.rule
            // Reading sessionOnState.value here makes session changes recompose the row.
            // Non-manual rules get a null gate and never reach canFire.
            val gate = if (rule.trigger is Trigger.Manual) canFire(sessionOnState.value as Boolean, rule) else null
            val actions = this.actions
            // Uses or, not ||, so every changedInstance call runs. Each one reads a composer slot,
            // and short-circuiting would misalign the later slots.
            val editChanged = composer.changedInstance(actions) or composer.changedInstance(level) or composer.changedInstance(rule)
            // Remembered slots are positional, so these six blocks must run in the same order on
            // every composition.
            var editAction = composer.rememberedValue()
            val empty = Composer.Empty
            // changedInstance compares by identity, so a new Level, Rule or actions instance
            // rebuilds the callback even when it is equal to the old one.
            if (editChanged || editAction === empty) {
                editAction = OpenRuleEditorAction(actions, level, rule, 1)
                composer.updateRememberedValue(editAction)
            }
            val onEdit = editAction as Function0<Unit>
            val context = this.context
            val fireChanged = composer.changedInstance(context) or composer.changedInstance(rule) or composer.changedInstance(actions)
            var fireAction = composer.rememberedValue()
            if (fireChanged || fireAction === empty) {
                fireAction = RuleFireAction(context, rule, actions)
                composer.updateRememberedValue(fireAction)
            }
            val onFire = fireAction as Function1<FireGate, Unit>
            val model = vm
            val toggleChanged = composer.changedInstance(model) or composer.changedInstance(level) or composer.changedInstance(rule)
            var toggleAction = composer.rememberedValue()
            if (toggleChanged || toggleAction === empty) {
                toggleAction = RuleFireAction(model, level, rule, 0)
                composer.updateRememberedValue(toggleAction)
            }
            val onToggle = toggleAction as Function1<Boolean, Unit>
            val publishChanged = composer.changedInstance(model) or composer.changedInstance(level) or composer.changedInstance(rule) or composer.changedInstance(actions)
            var publishAction = composer.rememberedValue()
            if (publishChanged || publishAction === empty) {
                publishAction = RuleRowActions(model, level, rule, actions)
                composer.updateRememberedValue(publishAction)
            }
            val onPublish = publishAction as Function0<Unit>
            val moveChanged = composer.changedInstance(model) or composer.changedInstance(level) or composer.changedInstance(rule)
            var moveAction = composer.rememberedValue()
            if (moveChanged || moveAction === empty) {
                moveAction = RuleFireAction(model, level, rule, 1)
                composer.updateRememberedValue(moveAction)
            }
            val onMove = moveAction as Function1<String, Unit>
            // The delete callback is keyed on level and rule only. deleteRuleState is captured
            // when the callback is built.
            val deleteChanged = composer.changedInstance(level) or composer.changedInstance(rule)
            var deleteAction = composer.rememberedValue()
            if (deleteChanged || deleteAction === empty) {
                deleteAction = RuleRowToggle(level, rule, deleteRuleState)
                composer.updateRememberedValue(deleteAction)
            }
            // Passing 0 as the changed flags makes RuleRowMenu compare its own arguments.
            RuleRowMenu(rule, levelId, levels, gate, onEdit, onFire, onToggle, onPublish, onMove, deleteAction as Function0<Unit>, null, composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
