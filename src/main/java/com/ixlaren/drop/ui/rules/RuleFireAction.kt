/*
 * One Function1 class backs three rule-row callbacks, chosen by a classId fixed at construction.
 * The Context constructor always builds the fire callback, classId 2, and stores the Context in vm
 * and the DropAppActions in level. The other constructor stores a RulesViewModel and a Level with
 * a classId the caller gives, meant to be 0 or 1. invoke casts the argument and these loosely
 * typed fields back for each branch, so a branch works only with the constructor that fills its
 * fields and with the argument type it expects.
 */
package com.ixlaren.drop.ui.rules

import android.content.Context
import android.content.Intent

import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.DropAppActions

/**
 * Rule row callback taking one argument: [classId] 0 sets the rule's enabled flag,
 * 1 moves the rule to another level, 2 fires the rule through [DropService] when the
 * [FireGate] allows it and shows the gate's hint otherwise.
 */
class RuleFireAction : Function1<Any?, Unit> {
    val classId: Int
    val vm: Any?
    val rule: Rule
    val level: Any?

    constructor(context: Context, rule: Rule, actions: DropAppActions) {
        this.classId = 2
        this.vm = context
        this.rule = rule
        this.level = actions
    }

    override fun invoke(argument: Any?) {
        when (classId) {
            0 -> {
                // The argument is the new enabled value itself, which is written as given rather
                // than flipped.
                val enabled = argument as Boolean
                (vm as RulesViewModel).setRuleEnabled((level as Level).id, rule.id, enabled)
            }
            1 -> {
                val toLevelId = argument as String
                val model = vm as RulesViewModel
                val fromLevelId = (level as Level).id
                val ruleId = rule.id
                // The transform captures only the two level ids and the rule id, and mutate uses
                // it to produce the updated profile.
                val update: (Profile) -> Profile? = { p -> withRuleMoved(p, fromLevelId, toLevelId, ruleId) }
                model.mutate(transform = update)
            }
            else -> {
                val gate = argument as FireGate
                when (gate) {
                    is FireGate.Allowed -> {
                        val context = vm as Context
                        val ruleId = rule.id
                        context.startService(
                            Intent(context, DropService::class.java)
                                .setAction("com.ixlaren.drop.action.FIRE_RULE")
                                .putExtra("rule_id", ruleId)
                        )
                    }
                    is FireGate.Denied -> (level as DropAppActions).message(gate.hint)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }

    constructor(model: RulesViewModel, level: Level, rule: Rule, classId: Int) {
        this.classId = classId
        this.vm = model
        this.level = level
        this.rule = rule
    }
}
