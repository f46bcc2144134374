package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.components.formatSeconds
import com.ixlaren.drop.ui.rules.editor.CenteredKey

// Field row content for steps chosen from a list: pose waits (classId 0) and effect sets (classId 1).
@Suppress("UNCHECKED_CAST")
class DoStepEditorLambda34 private constructor(
    @JvmField val classId: Int,
    @JvmField val step: DoStep,
    @JvmField val list: List<*>,
    @JvmField val function: (DoStep) -> Unit,
) : Function3<FlowRowScope, Composer, Int, Unit> {

    /**
     * Argument order selects the branch: (step, list, function) builds the effect-set editor with
     * classId 1.
     */
    constructor(step: DoStep, list: List<*>, function: (DoStep) -> Unit) : this(1, step, list, function)

    /**
     * (list, function, step) builds the pose editor with classId 0.
     */
    constructor(list: List<*>, function: (DoStep) -> Unit, step: DoStep) : this(0, step, list, function)

    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        when (this.classId) {
            0 -> {
                // When changed has no answer for scope, the composer is asked, so CenteredKey gets
                // a definite state.
                val flags = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                if (composer.shouldExecute((flags and 19) != 18, flags and 1)) {
                    // list holds (pose, label) pairs
                    val pose = step as DoStep.WaitPose
                    // pose.pose must appear as the first element of some pair in list. Otherwise
                    // first throws NoSuchElementException. The matching pair's second element is
                    // the label shown as selected.
                    val pair = list.first { (it as Pair<*, *>).first == pose.pose } as Pair<*, *>
                    val selected = pair.second as String
                    // Only the labels reach DropSelect. The selection callback receives a label
                    // and has to map it back to a pose through list.
                    val labels = list.map { (it as Pair<*, *>).second as String }
                    // list is a remember key here because the selection callback holds list to
                    // turn a label back into a pose. A new list with the old callback would
                    // resolve labels against stale pairs.
                    val poseChanged = composer.changed(function) or composer.changedInstance(step) or
                        composer.changedInstance(list)
                    var onSelect = composer.rememberedValue()
                    if (poseChanged || onSelect === Composer.Empty) {
                        onSelect = DoStepEditorLambda0(function, step, list, 1)
                        composer.updateRememberedValue(onSelect)
                    }
                    DropSelect(
                        null, selected, labels, onSelect as (String) -> Unit, Modifier.width(130.dp), false, null,
                        composer, 24582, 96,
                    )
                    CenteredKey(scope, "held", composer, flags and 14 or 48)
                    val holdText = formatSeconds(pose.holdMs)
                    // The hold callback does not use list, so only function and step key it.
                    val holdChanged = composer.changed(function) or composer.changedInstance(step)
                    var onHold = composer.rememberedValue()
                    if (holdChanged || onHold === Composer.Empty) {
                        onHold = DoStepEditorLambda2(6, step, function)
                        composer.updateRememberedValue(onHold)
                    }
                    NumberField(holdText, onHold as (String) -> Unit, null, "s", 64, false, 9, composer, 1600512, 36)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    // In this branch list holds the effect-set names directly. Every element must
                    // be a String, or the cast fails when DropSelect reads it.
                    val set = (step as DoStep.ApplyEffectSet).set
                    val stepChanged = composer.changed(function) or composer.changedInstance(step)
                    // list is a remember key because the selection callback is built with it.
                    val anyChanged = composer.changedInstance(list) or stepChanged
                    var onSelect = composer.rememberedValue()
                    if (anyChanged || onSelect === Composer.Empty) {
                        onSelect = DoStepEditorLambda0(function, step, list, 4)
                        composer.updateRememberedValue(onSelect)
                    }
                    DropSelect(
                        null, set, list as List<String>, onSelect as (String) -> Unit, Modifier.width(180.dp), false,
                        null, composer, 24582, 96,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
