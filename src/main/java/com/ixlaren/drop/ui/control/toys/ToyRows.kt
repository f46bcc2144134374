package com.ixlaren.drop.ui.control.toys

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.online.control.ControlSettingsPatch
import com.ixlaren.drop.toys.ToyKind
import com.ixlaren.drop.ui.components.Badge
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.SliderRow
import com.ixlaren.drop.ui.components.SliderTicks
import com.ixlaren.drop.ui.components.formatSeconds
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType
import kotlinx.coroutines.launch

/** The control settings change that turns [audience]'s use of your toys and of pain on or off. */
fun toyPatch(audience: String, toys: Boolean, pain: Boolean): ControlSettingsPatch = when (audience) {
    "link" -> ControlSettingsPatch(linkToys = toys, linkPain = pain)
    "friends" -> ControlSettingsPatch(friendsToys = toys, friendsPain = pain)
    else -> ControlSettingsPatch(puppyclickerToys = toys, puppyclickerPain = pain)
}

/**
 * One toy kind: its title and who moves it, a 0-100 slider that ticks on every fifth step, and a
 * tap that stops it ([onClick]).
 */
@Composable
fun KindRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    value: Float,
    valueLabel: String,
    onValueChange: (Float) -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    accent: Color = DropColors.Acc,
    checked: Boolean = false,
    highlighted: Boolean = false,
    badge: String = "",
    trailing: @Composable () -> Unit = {},
) {
    val view = LocalView.current
    val ticks = remember(view) {
        SliderTicks { tick ->
            view.performHapticFeedback(if (tick == SliderTicks.Tick.End) HapticFeedbackConstants.LONG_PRESS else HapticFeedbackConstants.CLOCK_TICK)
        }
    }
    Column(modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
        Row(
            Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(icon, null, Modifier.size(18.dp), tint = if (checked || highlighted) accent else DropColors.Mut)
            Column(Modifier.weight(1f)) {
                Text(title, style = FrostType.body, color = if (highlighted) accent else DropColors.Tx)
                if (subtitle.isNotEmpty()) Text(subtitle, style = FrostType.note, color = DropColors.Mut)
            }
            if (badge.isNotEmpty()) Badge(badge)
            trailing()
            Text(valueLabel, style = FrostType.value, color = if (checked) accent else DropColors.Mut)
        }
        Slider(
            value = value,
            onValueChange = ToyRowsLambda3(true, ticks, value, onValueChange),
            valueRange = 0f..100f,
            enabled = enabled,
            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent, inactiveTrackColor = DropColors.Lift2),
        )
    }
}

/** The OpenShock shocker at [bodyPart]: its cap for others and a test shock at [intensity]. */
@Composable
fun ShockRow(vm: ToysViewModel, bodyPart: String, intensity: Int, levelCap: Long, enabled: Boolean) {
    FrostRow(
        "Shock · $bodyPart",
        subtitle = "up to $intensity% for ${formatSeconds(levelCap)}",
        icon = FrostIcons.bolt,
        trailing = {
            FrostButton(
                "Test",
                { vm.viewModelScope.launch { vm.toys.testShock(intensity) } },
                variant = ButtonVariant.Secondary,
                size = ButtonSize.Small,
                enabled = enabled,
            )
        },
    )
}

/** Whether one audience may use your toys: [onClick] gets the new choice. */
@Composable
fun AccessRow(text: String, selected: Boolean, enabled: Boolean, expanded: Boolean, onClick: (Boolean) -> Unit) {
    FrostRow(
        text,
        active = expanded,
        locked = !enabled,
        onClick = { onClick(!selected) },
        trailing = { FrostToggle(selected, onClick, enabled = enabled) },
    )
}

/**
 * Who may use your toys: the audience rows in [content], or why they can't yet ([enabled] off while
 * the control settings aren't loaded, [mine] off with no toy connected, [locked] while paused).
 */
@Composable
fun ToyAccessRows(enabled: Boolean, mine: Boolean, locked: Boolean, content: @Composable () -> Unit) {
    SectionLabel("who may use your toys")
    if (!enabled) {
        Note("sign in to let others use your toys")
        return
    }
    FrostRows { content() }
    if (locked) Note("Paused: nobody else moves your toys until the pause ends.")
    else if (!mine) Note("Connect a toy; others move it up to your Max.")
}

/** Max for others: how far anyone else may take each kind, and the shock. */
@Composable
fun ToyMaxPage(vm: ToysViewModel) {
    val caps by vm.caps.collectAsState()
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        SectionLabel("max for others")
        FrostRows(inset = true) {
            for (kind in ToyKind.entries) {
                SliderRow(kind.label, caps.of(kind).toFloat(), 0f..100f, { v ->
                    val level = v.toInt()
                    vm.toys._caps.value = when (kind) {
                        ToyKind.Vibrate -> caps.copy(vibrate = level)
                        ToyKind.Thrust -> caps.copy(thrust = level)
                        ToyKind.Rotate -> caps.copy(rotate = level)
                        ToyKind.Squeeze -> caps.copy(squeeze = level)
                    }
                }, format = { "${it.toInt()}%" })
            }
            SliderRow("Shock", caps.shock.toFloat(), 1f..100f, { v -> vm.toys._caps.value = caps.copy(shock = v.toInt()) }, format = { "${it.toInt()}%" })
        }
    }
}
