/*
 * Shows list-based pickers for two step kinds, choosing by classId and casting step to WaitPose or
 * ApplyEffectSet. A picked label is turned into its index in list, and that index goes to the
 * handler from DoStepEditorStepChange with selector 1 for poses or 4 for effect sets. Those
 * handlers are remembered keyed on function, step and list.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.components.formatSeconds
import com.ixlaren.drop.ui.rules.editor.CenteredKey

// Field row content for steps chosen from a list: pose waits (classId 0) and effect sets (classId 1).
@Suppress("UNCHECKED_CAST")
@Composable
fun FlowRowScope.DoStepEditorLambda34(
    classId: Int,
    step: DoStep,
    list: List<*>,
    function: (DoStep) -> Unit,
) {
    when (classId) {
        0 -> {
            // list holds (pose, label) pairs
            val pose = step as DoStep.WaitPose
            // first throws NoSuchElementException when no pair matches the step's pose, so list
            // must hold an entry for the current pose.
            val pair = list.first { (it as Pair<*, *>).first == pose.pose } as Pair<*, *>
            val selected = pair.second as String
            val labels = list.map { (it as Pair<*, *>).second as String }
            // indexOf returns the first match, so duplicate labels all map to the earliest index.
            // With labels A, B, C, picking "B" passes 1.
            val onSelect = remember(function, step, list) { { label: String -> DoStepEditorStepChange(function, step, list, 1)(labels.indexOf(label)) } }
            DropSelect(null, selected, labels, onSelect, Modifier.width(130.dp))
            CenteredKey("held")
            val holdText = formatSeconds(pose.holdMs)
            val onHold = remember(function, step) { DoStepEditorInputChange(6, step, function) }
            NumberField(holdText, onHold, suffix = "s", width = 64.dp)
        }

        else -> {
            val set = (step as DoStep.ApplyEffectSet).set
            // Here list holds the names themselves, so indexOf gives the position directly, or -1
            // when the name is absent.
            val onSelect = remember(function, step, list) { { name: String -> DoStepEditorStepChange(function, step, list, 4)(list.indexOf(name)) } }
            // The cast to List<String> is unchecked, so a non-string element fails only where it
            // is read as a String.
            DropSelect(null, set, list as List<String>, onSelect, Modifier.width(180.dp))
        }
    }
}
