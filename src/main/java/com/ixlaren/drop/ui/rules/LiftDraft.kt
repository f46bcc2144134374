package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.model.DoStep

/** Draft of a rule lift: the target level, the rule, its name and its steps. */
data class LiftDraft(val levelId: String?, val ruleId: String, val name: String, val steps: List<DoStep>)
