package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.profiles.LOCK_SWITCH_LABELS

/**
 * Dropdown for one row of [LOCK_SWITCH_LABELS], showing the label at [index] and
 * reporting the pick through [pickKey].
 */
private class PickRowAction(
    private val index: Int,
    private val pickKey: (String) -> Unit,
) {

    @Composable
    operator fun invoke() {

        // index must lie within LOCK_SWITCH_LABELS, or the lookup below throws.
        DropSelect(
            null,
            LOCK_SWITCH_LABELS[index],
            LOCK_SWITCH_LABELS,
            remember(pickKey) { { pickKey(it) } },
            Modifier.width(150.dp)
        )

    }

}
