@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSize
import com.ixlaren.drop.ui.theme.FrostType

/** The session's power pill: off, on, or locked (on, and power off refused until the lock ends). */
@Composable
fun PowerButton(state: PowerState, onClick: () -> Unit) {
    val on = state != PowerState.Off
    Row(
        Modifier
            .height(FrostSize.buttonSmall)
            .clip(FrostRadius.Pill)
            .background(if (on) DropColors.AccSoft else Color.Transparent)
            .border(1.dp, if (on) DropColors.Acc else DropColors.Edge, FrostRadius.Pill)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Power ${state.name.lowercase()}" }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        val ink = if (on) DropColors.Acc else DropColors.Mut
        Icon(if (state == PowerState.Locked) FrostIcons.lock else FrostIcons.power, null, Modifier.size(13.dp), tint = ink)
        Text(if (on) "ON" else "OFF", style = FrostType.button, color = ink)
    }
}
