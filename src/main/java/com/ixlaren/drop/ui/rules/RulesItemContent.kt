/*
 * Renders one rule row by taking the rule at index and passing it, with the profile's zone names,
 * effect sets and variables, to RuleReadbackRow, which wraps RuleRowContent.
 */
package com.ixlaren.drop.ui.rules

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.DropAppActions

@Composable
internal fun RulesItemContent(
    items: List<Rule>, profile: Profile, settings: SettingsRepository.Settings,
    names: EffectNames, effectActions: DropAppActions, editLevel: Level,
    model: RulesViewModel, modelMissing: Boolean, context: Context,
    sessionOn: State<Boolean>, deleteRule: MutableState<Any?>,
    index: Int,
) {
    // index must lie within items, or the list lookup throws.
    val rule = items[index]
    // Both callbacks are remembered with the rule and edit level as keys, so a new one is built
    // only when a key changes; isFirst is true only for index 0.
    RuleReadbackRow(
        rule = rule, isFirst = index == 0, zoneNames = profile.zones.keys,
        effectSets = profile.effectSets, variables = profile.variables,
        settings = settings, names = names, modelMissing = modelMissing,
        onEdit = remember(effectActions, editLevel, rule) { OpenRuleEditorAction(effectActions, editLevel, rule, 0) },
        onLastTriggered = remember(model, editLevel, rule) { RuleRowToggle(model, editLevel, rule) },
    ) { RuleRowContent(rule, editLevel, profile, effectActions, context, model, sessionOn, deleteRule) }
}
