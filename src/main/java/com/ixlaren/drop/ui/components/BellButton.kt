@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors

/** The inbox bell; a dot marks [unread] notifications. */
@Composable
fun BellButton(unread: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier) {
        FrostIconButton(FrostIcons.bell, if (unread > 0) "Notifications ()" else "Notifications", onClick)
        if (unread > 0) {
            Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(7.dp).clip(CircleShape).background(DropColors.Acc))
        }
    }
}
