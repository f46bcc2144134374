package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope

import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.online.DropApiCall
import com.ixlaren.drop.ui.DropAppActions

import kotlinx.coroutines.launch

/**
 * Row callback: [classId] 0 starts the API call for the rule in the view model's scope,
 * any other value asks to delete a sequence, or shows why it can't be deleted.
 */
class RuleRowActions : Function0<Unit> {
    val classId: Int
    /**
     * For classId 1, vm holds the Profile, level the sequence id and rule the MutableState. For 0
     * they hold the view model, Level and Rule.
     */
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
                val callback = ManualTabActionsCallback(1, actions)
                // It is launched in viewModelScope, so the call is cancelled when the view model
                // is cleared, not when the row leaves composition.
                model.viewModelScope.launch(block = DropApiCall(model, levelId, ruleId, callback, null))
            }
            else -> {
                val profile = vm as Profile
                val sequenceId = level as String
                // A non-null refusal is shown as a message and leaves the state untouched. Only
                // null lets the sequence id be stored as the deletion request.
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
