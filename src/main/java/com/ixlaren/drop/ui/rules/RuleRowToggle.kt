package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Rule

/**
 * Rule row callback: [classId] 0 flips the rule's enabled flag through the view model,
 * any other value asks for the rule's deletion by storing (level id, rule) in the state.
 */
class RuleRowToggle : Function0<Unit> {
    val classId: Int
    val level: Level
    val rule: Rule
    /**
     * Holds a RulesViewModel when classId is 0 and the MutableState when it is 1. Each constructor
     * fixes classId to match.
     */
    val vm: Any?

    constructor(level: Level, rule: Rule, state: MutableState<Any?>) {
        this.classId = 1
        this.level = level
        this.rule = rule
        this.vm = state
    }

    override fun invoke() {
        when (classId) {
            0 -> {
                val model = vm as RulesViewModel
                val levelId = level.id
                val rule = this.rule
                // The new value negates the enabled flag of the rule captured at construction, not
                // the current one.
                model.setRuleEnabled(levelId, rule.id, !rule.enabled)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val state = vm as MutableState<Any?>
                val levelId = level.id
                // This only records the request and deletes nothing itself.
                state.value = Pair(levelId, rule)
            }
        }
    }

    constructor(model: RulesViewModel, level: Level, rule: Rule) {
        this.classId = 0
        this.vm = model
        this.level = level
        this.rule = rule
    }
}
