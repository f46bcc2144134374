package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.Composable
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.VarDecl

/** Recomposition entry that re-invokes SequenceStepCard with the captured arguments. */
// Arguments pass through in the order they were received.
@Composable
fun SequenceStepCardSlot(
    stepIndex: Int,
    step: DoStep,
    stepCount: Int,
    before: List<String>,
    after: List<String>,
    values: List<Level>,
    enabled: Boolean,
    onChange: (DoStep) -> Unit,
    labels: List<DoStep>,
    items: List<String>,
    lookup: Map<String, VarDecl>,
    onSelect: (Int) -> Unit,
    options: () -> Unit,
    onRemove: () -> Unit,
) {
    SequenceStepCard(stepIndex, step, stepCount, before, after, values, enabled, onChange, labels, items, lookup, onSelect, options, onRemove)
}
