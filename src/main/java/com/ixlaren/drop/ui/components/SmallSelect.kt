@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

/**
 * A compact select: [label] with a chevron, opening a menu of [options] (each runs its own
 * action). [expanded] opens it from the start.
 */
@Composable
fun SmallSelect(
    label: String,
    options: List<MenuItem>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    expanded: Boolean = false,
) {
    var open by remember { mutableStateOf(expanded) }
    Box(modifier) {
        Row(
            Modifier.clickable(enabled = enabled, role = Role.DropdownList) { open = true }.frostDisabled(enabled, 0.5f).padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(label, style = FrostType.button, color = DropColors.Tx, maxLines = 1)
            Icon(FrostIcons.chevron, null, Modifier.size(11.dp).rotate(90f), tint = DropColors.Mut)
        }
        FrostMenu(open, { open = false }) {
            options.forEach { MenuRow(it, { open = false }) }
        }
    }
}
