package com.ixlaren.drop.ui.effects

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.FrostSwitch
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostType

/**
 * A library tile: icon, label and an on/off switch ([onToggle]); a tap elsewhere opens the
 * effect's sheet ([onOpen]). A risky effect is dimmed while high-risk effects are off.
 * [trailing] sits next to the switch (the controller button).
 */
@Composable
fun SelectTile(
    effect: PickableEffect,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    highRiskOff: Boolean,
    trailing: @Composable () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(FrostRadius.Rm)
            .background(if (effect.enabled) DropColors.Lift else DropColors.Sf)
            .border(1.dp, DropColors.Hair, FrostRadius.Rm)
            .clickable(role = Role.Button, onClick = onOpen)
            .alpha(if (effect.risky && highRiskOff) 0.45f else 1f)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        LibraryEffectIcon(effect.name, Modifier)
        Text(effect.label, style = FrostType.body, color = DropColors.Tx, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FrostSwitch(effect.enabled, { onToggle() })
            trailing()
        }
    }
}
