@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostType

/**
 * An effect in a grid: its [preview] (or [icon]) over its [name], a [badge] in a tone, and a
 * switch when [onToggle] is given. A tile without [onClick] only shows. [setup] opens under a
 * [selected] tile.
 */
@Composable
fun EffectTile(
    name: String,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    preview: (@Composable BoxScope.() -> Unit)? = null,
    badge: Pair<String, Tone>? = null,
    enabled: Boolean = true,
    onToggle: ((Boolean) -> Unit)? = null,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    setup: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(FrostRadius.Rl)
            .background(if (selected) DropColors.AccSoft else DropColors.Lift)
            .border(1.dp, if (selected) DropColors.Acc else DropColors.Hair, FrostRadius.Rl)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(1.4f).background(DropColors.Stage), contentAlignment = Alignment.Center) {
            if (preview != null) preview() else icon?.invoke()
            if (badge != null) Tag(badge.first, Modifier.align(Alignment.TopEnd).padding(5.dp), tone = badge.second)
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                name, Modifier.weight(1f), style = FrostType.button,
                color = if (selected) DropColors.Acc else DropColors.Tx, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (onToggle != null) FrostToggle(enabled, onToggle)
        }
        if (selected && setup != null) Box(Modifier.padding(8.dp)) { setup() }
    }
}
