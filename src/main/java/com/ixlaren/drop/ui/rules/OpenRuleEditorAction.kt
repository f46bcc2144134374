/*
 * A no-argument callback that sends the ids of the captured level and rule, in that order, to
 * DropAppActions.openRuleEditor; the when on classId chooses between two branches that make the
 * identical call, so no value of classId is rejected.
 */
package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.DropAppActions

/**
 * Opens the rule editor for [rule] in [level]; every [classId] does the same.
 */
class OpenRuleEditorAction(
    val actions: DropAppActions,
    val level: Level,
    val rule: Rule,
    val classId: Int,
) : Function0<Unit> {

    override fun invoke() {
        when (classId) {
            0 -> {
                val levelId = level.id
                val ruleId = rule.id
                actions.openRuleEditor(levelId, ruleId)
            }
            else -> {
                val levelId = level.id
                val ruleId = rule.id
                actions.openRuleEditor(levelId, ruleId)
            }
        }
    }
}
