package com.ixlaren.drop.ui.effects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.touchSpill
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius

// How far the controller button's touch area reaches past its 28dp face
val CONTROLLER_SPILL = (48.dp - 28.dp) / 2

@Composable
fun ControllerButton(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    idle: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The icon is cyan only when the switch is on and someone can act on it; while idle, an "on"
    // switch shows a flat Lift2 face instead of the cyan tint.
    val tint = if (checked && !idle) DropColors.Cyan else DropColors.Mut
    val background = when {
        !checked -> Color.Transparent
        idle -> DropColors.Lift2
        else -> DropColors.Cyan.copy(alpha = 0.14f)
    }
    // The touch spill and the 48dp minimum sit on the outer box, so the small face stays 28 by 22
    // while the tap target is larger. The label is set here because the inner icon has no
    // description.
    Box(
        Modifier
            .touchSpill(CONTROLLER_SPILL)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .minimumInteractiveComponentSize()
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Alpha dims only the face. When disabled, the toggle itself stops the tap.
        Box(
            Modifier
                .size(28.dp, 22.dp)
                .alpha(if (enabled) 1f else 0.3f)
                .clip(FrostRadius.Rs)
                .background(background),
            contentAlignment = Alignment.Center,
        ) {
            Icon(FrostIcons.gamepad, contentDescription = null, modifier = Modifier.size(15.dp), tint = tint)
        }
    }
}
