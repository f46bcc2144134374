package com.ixlaren.drop.ui.rules

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.ui.DropAppActions

/**
 * Content of a rule row: remembers the row's callbacks and hands them to [RuleRowMenu].
 * Only manual rules get a [FireGate].
 */
@Composable
fun RuleRowContent(
    rule: Rule,
    level: Level,
    profile: Profile,
    actions: DropAppActions,
    context: Context,
    vm: RulesViewModel,
    sessionOnState: State<*>,
    deleteRuleState: MutableState<Any?>,
) {
            val levelId = level.id
            val levels = profile.levels
            // Reading sessionOnState.value here makes session changes recompose the row.
            // Non-manual rules get a null gate and never reach canFire.
            val gate = if (rule.trigger is Trigger.Manual) canFire(sessionOnState.value as Boolean, rule) else null
            // Remembered slots are positional, so these six blocks must run in the same order on
            // every composition.
            // changedInstance compares by identity, so a new Level, Rule or actions instance
            // rebuilds the callback even when it is equal to the old one.
            val onEdit = remember(actions, level, rule) { OpenRuleEditorAction(actions, level, rule, 1) }
            val onFire = remember(context, rule, actions) { RuleFireAction(context, rule, actions) }
            val model = vm
            val onToggle = remember(model, level, rule) { RuleFireAction(model, level, rule, 0) }
            // "Make a sequence" lifts the rule into the sequence editor.
            val onPublish = remember(model, level, rule, actions) { RuleRowActions(model, level, rule, actions) }
            val onMove = remember(model, level, rule) { RuleFireAction(model, level, rule, 1) }
            // The delete callback is keyed on level and rule only. deleteRuleState is captured
            // when the callback is built.
            val deleteAction = remember(level, rule) { RuleRowToggle(level, rule, deleteRuleState) }
            RuleRowMenu(rule, levelId, levels, gate, onEdit, onFire, onToggle, onPublish, onMove, deleteAction)
}
