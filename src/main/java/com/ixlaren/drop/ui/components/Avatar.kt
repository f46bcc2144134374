@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

// Tints a generated avatar is drawn in; the seed picks one, so a user keeps the same colour.
private val AvatarTints = listOf(DropColors.Acc, DropColors.Cyan, DropColors.Warn, DropColors.Err)

/**
 * A round avatar: the picture at [avatarUrl] once loaded, drawn over [label] (initials) on a tint
 * picked from [seed]. [accessibilityLabel] names it for screen readers.
 */
@Composable
fun Avatar(
    label: String,
    modifier: Modifier = Modifier,
    seed: String,
    size: Dp = 30.dp,
    onClick: (() -> Unit)? = null,
    accessibilityLabel: String? = null,
    avatarUrl: String? = null,
) {
    val tint = AvatarTints[Math.floorMod(seed.hashCode(), AvatarTints.size)]
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.22f))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .semantics { if (accessibilityLabel != null) contentDescription = accessibilityLabel },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = FrostType.tag, color = tint)
        if (avatarUrl != null) {
            val picture = rememberRemoteImage(avatarUrl).value
            if (picture != null) RemoteImage(picture, Modifier.fillMaxSize().background(Color.Transparent))
        }
    }
}
