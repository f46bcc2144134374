@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSize
import com.ixlaren.drop.ui.theme.FrostType

/** Background, text colour and border of a button variant. */
private fun ButtonVariant.colors(): Triple<Color, Color, Color> =
    when (this) {
        ButtonVariant.Primary -> Triple(DropColors.Acc, DropColors.AccInk, Color.Transparent)
        ButtonVariant.Secondary -> Triple(DropColors.Lift2, DropColors.Tx, Color.Transparent)
        ButtonVariant.Outline -> Triple(Color.Transparent, DropColors.Tx, DropColors.Edge)
        ButtonVariant.Ghost -> Triple(Color.Transparent, DropColors.Tx, Color.Transparent)
        ButtonVariant.Quiet -> Triple(Color.Transparent, DropColors.Mut, Color.Transparent)
        ButtonVariant.Danger -> Triple(DropColors.Err, DropColors.Black, Color.Transparent)
    }

/** The kit's text button; [fill] stretches it to the full width. No variant means Primary. */
@Composable
fun FrostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant? = null,
    size: ButtonSize? = null,
    icon: ImageVector? = null,
    fill: Boolean = false,
    enabled: Boolean = true,
) {
    val (bg, fg, edge) = (variant ?: ButtonVariant.Primary).colors()
    val height = when (size) {
        ButtonSize.Small -> FrostSize.buttonSmall
        ButtonSize.Big -> FrostSize.buttonBig
        null -> FrostSize.button
    }
    Row(
        modifier = modifier
            .then(if (fill) Modifier.fillMaxWidth() else Modifier)
            .height(height)
            .clip(FrostRadius.Rm)
            .background(bg)
            .border(1.dp, edge, FrostRadius.Rm)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .frostDisabled(enabled, 0.45f)
            .padding(horizontal = if (size == ButtonSize.Small) 10.dp else 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(15.dp), tint = fg)
        Text(text, style = FrostType.button, color = fg, maxLines = 1)
    }
}

@Composable
fun OutlineButton(text: String, onClick: () -> Unit) {
    FrostButton(text, onClick, variant = ButtonVariant.Outline)
}

/** The large full-width call to action of a page. */
@Composable
fun FrostHeroButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    FrostButton(text, onClick, variant = ButtonVariant.Primary, size = ButtonSize.Big, fill = true, enabled = enabled)
}

@Composable
fun FrostIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: IconButtonVariant? = null,
    size: Dp = FrostSize.iconButton,
    enabled: Boolean = true,
) {
    val (bg, fg) = when (variant) {
        IconButtonVariant.On -> DropColors.AccSoft to DropColors.Acc
        IconButtonVariant.Danger -> Color.Transparent to DropColors.Err
        IconButtonVariant.Plain, null -> Color.Transparent to DropColors.Mut
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(FrostRadius.Rm)
            .background(bg)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .frostDisabled(enabled, 0.45f)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(size * 0.55f), tint = fg)
    }
}

/** A pill switch. A null handler shows the state only (the row around it takes the tap). */
@Composable
fun FrostToggle(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Box(
        modifier = modifier
            .size(36.dp, 20.dp)
            .clip(FrostRadius.Pill)
            .background(if (checked) DropColors.Acc else DropColors.Lift2)
            .then(
                if (onCheckedChange != null) {
                    Modifier.toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
                } else {
                    Modifier
                },
            )
            .frostDisabled(enabled, 0.5f)
            .padding(3.dp),
    ) {
        Box(
            Modifier
                .offset(x = if (checked) 16.dp else 0.dp)
                .size(14.dp)
                .clip(CircleShape)
                .background(if (checked) DropColors.AccInk else DropColors.Mut),
        )
    }
}

@Composable
fun FrostSwitch(checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    FrostToggle(checked, onChange, enabled = enabled)
}

@Composable
fun FrostSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    SwitchRow(label, checked, onChange)
}

/** A square check mark, shown only. */
@Composable
fun FrostCheck(checked: Boolean) {
    Box(
        Modifier
            .size(18.dp)
            .clip(FrostRadius.Rs)
            .background(if (checked) DropColors.Acc else Color.Transparent)
            .border(1.5.dp, if (checked) DropColors.Acc else DropColors.Mut, FrostRadius.Rs),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Text("✓", style = FrostType.tag, color = DropColors.AccInk)
    }
}

/** A check box; a null handler shows the state only. */
@Composable
fun FrostCheckbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Box(
        modifier
            .then(
                if (onCheckedChange != null) {
                    Modifier.toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
                } else {
                    Modifier
                },
            )
            .frostDisabled(enabled, 0.5f),
    ) { FrostCheck(checked) }
}

@Composable
fun FrostRadio(selected: Boolean, onClick: (() -> Unit)?, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Box(
        modifier
            .then(if (onClick != null) Modifier.selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick) else Modifier)
            .frostDisabled(enabled, 0.5f)
            .size(18.dp)
            .border(1.5.dp, if (selected) DropColors.Acc else DropColors.Mut, CircleShape)
            .padding(4.dp)
            .clip(CircleShape)
            .background(if (selected) DropColors.Acc else Color.Transparent),
    )
}

/** A rounded selectable label, as in a row of picks. */
@Composable
fun FrostPill(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .clip(FrostRadius.Pill)
            .background(if (selected) DropColors.AccSoft else DropColors.Lift)
            .selectable(selected, enabled = enabled, role = Role.Checkbox, onClick = onClick)
            .frostDisabled(enabled, 0.5f)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        style = FrostType.body,
        color = if (selected) DropColors.Acc else DropColors.Tx,
    )
}

/** A larger selectable choice, one of a set laid out as tiles. */
@Composable
fun FrostTile(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(FrostRadius.Rl)
            .background(if (selected) DropColors.AccSoft else DropColors.Lift)
            .border(1.dp, if (selected) DropColors.Acc else DropColors.Hair, FrostRadius.Rl)
            .selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .frostDisabled(enabled, 0.5f)
            .padding(14.dp),
    ) {
        Text(text, style = FrostType.body, color = if (selected) DropColors.Acc else DropColors.Tx)
    }
}
