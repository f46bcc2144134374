/*
 * Acts as a one-argument function chosen by classId: 0 collects a rule's flash steps, including
 * those in sets looked up through map; any other id rates a step's format as 4 or 1.
 */
package com.ixlaren.drop.ui.home

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.getSetRef
import com.ixlaren.drop.core.model.requiredFormat
import com.ixlaren.drop.core.model.usesVariables

/**
 * classId 0: a rule's flash steps, including those inside referenced step sets.
 * Otherwise: the format a step needs (4 or 1).
 */
public class ProfileSummaryLambda(
  private val map: Map<String, *>,
  private val classId: Int
) : Function1<Any?, Any?> {

  override fun invoke(value: Any?): Any? {
    when (classId) {
        0 -> {
          val rule = value as Rule

          val directFlashes = rule.steps.filterIsInstance<DoStep.FlashScreen>()
          // A set reference missing from map contributes no steps.
          val refFlashes = rule.steps.mapNotNull { it.getSetRef() }.flatMap { (map[it] as List<DoStep>?) ?: emptyList() }.filterIsInstance<DoStep.FlashScreen>()
          return directFlashes + refFlashes
        }
        else -> {
          val it = value as DoStep

          if (it is DoStep.ApplyEffect) {
            // An effect absent from map is rated by its own name.
            val effectDefs = map[it.effect] as String? ?: it.effect
            if (effectDefs.requiredFormat() >= 4) return 4
          }
          return if (it.usesVariables()) 4 else 1
        }
    }
  }
}
