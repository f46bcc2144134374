package com.ixlaren.drop.ui.rules.setups

import androidx.compose.runtime.Composable

/**
 * Composable body with two variants picked by classId: 1 draws the setup's thumbnail in its
 * Thumb frame, 0 draws SetupThumb alone.
 */
@Composable
fun AddRulePageLambda(classId: Int, setupId: SetupId) {
    when (classId) {
        0 -> SetupThumb(setupId)
        else -> Thumb { SetupThumb(setupId) }
    }
}
