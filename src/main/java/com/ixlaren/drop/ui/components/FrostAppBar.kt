@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSize
import com.ixlaren.drop.ui.theme.FrostType

/**
 * The main app bar: the screen's [title], the inbox bell (only with [onBellClick], marked while
 * [unread] is above zero), the account avatar and the power button.
 */
@Composable
fun FrostAppBar(
    title: String,
    modifier: Modifier = Modifier,
    initials: String,
    avatarUrl: String?,
    onAvatarClick: () -> Unit,
    power: PowerState,
    onPowerClick: () -> Unit,
    unread: Int,
    onBellClick: (() -> Unit)?,
) {
    Row(
        modifier.fillMaxWidth().statusBarsPadding().height(FrostSize.appBar).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, Modifier.weight(1f), style = FrostType.display, color = DropColors.Tx, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (onBellClick != null) BellButton(unread, onBellClick)
        Avatar(initials, seed = initials, onClick = onAvatarClick, accessibilityLabel = "Account", avatarUrl = avatarUrl)
        PowerButton(power, onPowerClick)
    }
}
