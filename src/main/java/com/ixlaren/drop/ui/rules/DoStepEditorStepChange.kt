/*
 * Applies a menu selection to a step: variant picks the DoStep subtype, state lists the options,
 * and the index picks the entry copied into the step sent to onStepChange.
 */
package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level

class DoStepEditorStepChange(val onStepChange: (DoStep) -> Unit, val step: DoStep, val state: List<*>, val variant: Int) : (Int) -> Unit {
  override fun invoke(index: Int) {
    when(variant) {
      0 -> {
        val increase = step as DoStep.IncreaseLevel
        // Mode 1 targets a level (defaulting to the first one), otherwise raise by one
        if (index == 1) {
          // An existing target is kept; with an empty list the target stays null.
          onStepChange(increase.copy(0, to = increase.to ?: (state.firstOrNull() as Level?)?.id))
        } else {
          onStepChange(increase.copy(1, to = null))
        }
      }
      // Pose options are pairs whose first element is the stored pose name.
      1 -> onStepChange((step as DoStep.WaitPose).copy(pose = (state[index] as Pair<*, *>).first as String))
      2 -> onStepChange((step as DoStep.IncreaseLevel).copy(0, to = (state[index] as Level).id))
      3 -> onStepChange((step as DoStep.Timeout).copy(level = (state[index] as Level).id))
      else -> onStepChange((step as DoStep.ApplyEffectSet).copy(set = state[index] as String))
    }
  }
}
