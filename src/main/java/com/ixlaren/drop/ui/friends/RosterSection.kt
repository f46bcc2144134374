package com.ixlaren.drop.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.online.ConsoleBody
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.SectionLabel

/**
 * The console's roster: the members listening ([content] draws their rows), who a fire reaches
 * (Everyone while not [allEffectsEnabled] already, or No one), and Clear all ([onFireStop]), which
 * ends everything on their screens.
 */
@Composable
fun RosterSection(
    body: ConsoleBody,
    allEffectsEnabled: Boolean,
    onSelectAll: () -> Unit,
    onSetNone: () -> Unit,
    onFireStop: () -> Unit,
    content: @Composable () -> Unit,
) {
    if (body.members.isNotEmpty()) {
        SectionLabel("roster · ${body.members.size}")
        FrostRows { content() }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FrostButton("Everyone", onSelectAll, variant = ButtonVariant.Secondary, size = ButtonSize.Small, enabled = !allEffectsEnabled)
            FrostButton("No one", onSetNone, variant = ButtonVariant.Secondary, size = ButtonSize.Small)
        }
    }
    FrostButton("Clear all", onFireStop, variant = ButtonVariant.Danger, fill = true)
}
