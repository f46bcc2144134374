@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.material3.LocalContentColor
import com.ixlaren.drop.ui.theme.DropColors

/**
 * A rule (or sequence) in a list: [leading] art, the [title] with [sub] lines under it, and
 * [trailing] actions. [dimmed] fades a rule that is off; [onToggle] adds its on/off switch,
 * named by [toggleLabel]. [selected] marks it in the accent.
 */
@Composable
fun RuleRow(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    dimmed: Boolean = false,
    onClick: () -> Unit,
    onToggle: (() -> Unit)? = null,
    toggleLabel: String? = null,
    title: @Composable () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    sub: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier
            .fillMaxWidth()
            .hairlineTop()
            .then(if (selected) Modifier.background(DropColors.AccSoft) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        leading?.invoke()
        Column(Modifier.weight(1f).alpha(if (dimmed) 0.5f else 1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            CompositionLocalProvider(LocalContentColor provides if (selected) DropColors.Acc else DropColors.Tx) { title() }
            CompositionLocalProvider(LocalContentColor provides DropColors.Mut) { sub?.invoke() }
        }
        trailing?.invoke()
        if (onToggle != null) {
            FrostToggle(!dimmed, { onToggle() }, Modifier.semantics { if (toggleLabel != null) contentDescription = toggleLabel })
        }
    }
}
