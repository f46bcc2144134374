@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostType

/** A marketplace card: its [marker] artwork, the title and subtitle, and [badge] tags under them. */
@Composable
fun MarketCard(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onClick: () -> Unit,
    marker: @Composable () -> Unit,
    badge: (@Composable RowScope.() -> Unit)? = null,
) {
    Column(
        modifier.clip(FrostRadius.Rl).background(DropColors.Sf).clickable(onClick = onClick).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        marker()
        Text(title, style = FrostType.body, color = DropColors.Tx, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (subtitle != null) Text(subtitle, style = FrostType.mono, color = DropColors.Mut, maxLines = 1)
        if (badge != null) Row(horizontalArrangement = Arrangement.spacedBy(4.dp), content = badge)
    }
}
