@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostType

/** The grab bar at the top of a bottom sheet. */
@Composable
fun SheetHandle() {
    Box(Modifier.padding(vertical = 8.dp).size(36.dp, 4.dp).clip(FrostRadius.Pill).background(DropColors.Hair))
}

/**
 * A bottom sheet with an optional title. Dismissing (scrim tap, drag down, back) calls
 * [onDismiss]; the caller removes the sheet from the composition. [enabled] false holds it open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FrostSheet(
    onDismiss: () -> Unit,
    title: String? = null,
    subtitle: String? = null,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = { if (enabled) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { enabled }),
        shape = FrostRadius.Sheet,
        containerColor = DropColors.Sf,
        contentColor = DropColors.Tx,
        scrimColor = DropColors.Scrim,
        sheetGesturesEnabled = enabled,
        dragHandle = { SheetHandle() },
    ) {
        Column(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 18.dp)) {
            if (title != null) Text(title, style = FrostType.body.copy(fontSize = FrostType.display.fontSize * 0.75f), color = DropColors.Tx)
            if (subtitle != null) Text(subtitle, style = FrostType.note, color = DropColors.Mut)
            content()
        }
    }
}

/** The button row at the bottom of a sheet: [leading] on the left, [trailing] on the right. */
@Composable
fun SheetFooter(
    modifier: Modifier = Modifier,
    leading: (@Composable RowScope.() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier.fillMaxWidth().padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke(this)
        Box(Modifier.weight(1f))
        trailing()
    }
}

/** A centred confirm dialog; [danger] paints the confirm button red. */
@Composable
fun CenterSheet(
    title: String?,
    body: String,
    confirmLabel: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    icon: ImageVector? = null,
    dismissLabel: String = "Cancel",
    danger: Boolean = false,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    CenterSheetSlot(
        title = title.orEmpty(),
        onClose = onDismiss,
        desc = listOfNotNull(subtitle, body).joinToString("\n"),
        modifier = modifier,
        primary = {
            FrostButton(dismissLabel, onDismiss, variant = ButtonVariant.Ghost)
            FrostButton(confirmLabel ?: "OK", onConfirm, variant = if (danger) ButtonVariant.Danger else ButtonVariant.Primary)
        },
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(22.dp), tint = if (danger) DropColors.Err else DropColors.Acc)
    }
}

/** A centred dialog card: title, description, free content and a button row ([primary]). */
@Composable
fun CenterSheetSlot(
    title: String,
    onClose: () -> Unit,
    desc: String? = null,
    primary: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Dialog(onDismissRequest = onClose) {
        Column(
            modifier
                .width(320.dp)
                .clip(FrostRadius.Rl)
                .background(DropColors.Sf)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            content()
            if (title.isNotEmpty()) Text(title, style = FrostType.body.copy(fontSize = FrostType.display.fontSize * 0.7f), color = DropColors.Tx)
            if (desc != null) Text(desc, style = FrostType.body, color = DropColors.Mut)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), content = primary)
        }
    }
}

/** A dropdown of menu rows, anchored to the box that holds it. */
@Composable
fun FrostMenu(expanded: Boolean, onDismiss: () -> Unit, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    DropdownMenu(expanded, onDismiss, modifier.background(DropColors.SurfaceRaised), content = content)
}

/** One entry of a [FrostMenu]; [leading] draws before the title. */
@Composable
fun FrostMenuItem(title: String, selected: Boolean = false, leading: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        leading?.invoke()
        Text(title, Modifier.weight(1f, fill = false), style = FrostType.body, color = if (selected) DropColors.Acc else DropColors.Tx)
    }
}

/** A menu entry built from a [MenuItem]; choosing it closes the menu first. */
@Composable
fun MenuRow(item: MenuItem, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    val ink = when (item.tone) {
        MenuTone.Default -> DropColors.Tx
        MenuTone.On -> DropColors.Acc
        MenuTone.Danger -> DropColors.Err
    }
    Row(
        modifier
            .fillMaxWidth()
            .clickable {
                onDismiss()
                item.onClick()
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (item.icon != null) Icon(item.icon, null, Modifier.size(16.dp), tint = ink)
        Column(Modifier.weight(1f)) {
            Text(item.label, style = FrostType.body, color = ink)
            if (item.sub != null) Text(item.sub, style = FrostType.note, color = DropColors.Mut)
        }
        if (item.trailing != null) Text(item.trailing, style = FrostType.value, color = DropColors.Mut)
    }
}

@Composable
fun MenuTitle(text: String, modifier: Modifier = Modifier) {
    Text(text.uppercase(), modifier.padding(horizontal = 14.dp, vertical = 8.dp), style = FrostType.sectionLabel, color = DropColors.Mut)
}

@Composable
fun MenuDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier.padding(vertical = 4.dp), 1.dp, DropColors.Hair)
}

/** The "Enabled" switch row of a menu. */
@Composable
fun MenuToggleRow(checked: Boolean, modifier: Modifier = Modifier, onCheckedChange: (Boolean) -> Unit) {
    SwitchRow("Enabled", checked, onCheckedChange, modifier.padding(horizontal = 14.dp))
}
