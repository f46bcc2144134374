@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

/**
 * A creator's star [rank] with what it opens in [content]; while not [unlocked] a lock shows, with
 * the [cost] in stars still needed when known.
 */
@Composable
fun RankGate(rank: Int, cost: Int? = null, unlocked: Boolean, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(FrostIcons.star, null, Modifier.size(13.dp), tint = DropColors.Warn)
        Text(rank.toString(), style = FrostType.value, color = DropColors.Tx)
        if (!unlocked) {
            Icon(FrostIcons.lock, null, Modifier.size(12.dp), tint = DropColors.Mut)
            if (cost != null) Text("$cost ★", style = FrostType.mono, color = DropColors.Mut)
        }
        content()
    }
}
