package com.ixlaren.drop.ui.effects

import androidx.compose.runtime.Composable
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.ui.components.FieldFlow
import com.ixlaren.drop.ui.components.StackRow
import com.ixlaren.drop.ui.rules.editor.StepLookControl
import kotlinx.serialization.json.JsonObject

/**
 * The look controls of an apply-effect step, laid out as one flowing field row.
 */
@Composable
fun ApplyEffectFieldContent(
    effect: DoStep.ApplyEffect,
    onChange: (DoStep.ApplyEffect) -> Unit,
    fields: JsonObject,
    enabled: Boolean?,
) {
    // The step's look controls are the only content of the flow row.
    StackRow {
        FieldFlow(null) {
            StepLookControl(effect, onChange, fields, enabled)
        }
    }
}
