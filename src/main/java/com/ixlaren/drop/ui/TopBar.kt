package com.ixlaren.drop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.IconButtonVariant
import com.ixlaren.drop.ui.components.PowerState
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

/**
 * The app bar: the screen's title, the current level (opens the level sheet), the inbox bell while
 * signed in, the account button and the power button; [notice] shows under it.
 */
@Composable
internal fun TopBar(
    power: PowerState,
    onPower: () -> Unit,
    actions: DropAppActions,
    notice: String?,
    screen: NavScreen,
    online: OnlineStore.OnlineState?,
    onAccount: () -> Unit,
    unread: Int,
    currentLevel: Int,
    levels: List<Level>,
) {
    Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 14.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(screen.fixedLabel ?: "Control", style = FrostType.display, color = DropColors.Tx, modifier = Modifier.weight(1f))
            levels.getOrNull(currentLevel)?.let { level ->
                FrostButton(level.name, actions::openLevels, variant = ButtonVariant.Outline, size = ButtonSize.Small)
            }
            if (online?.signedIn == true) {
                FrostIconButton(FrostIcons.bell, if (unread > 0) "Notifications ($unread)" else "Notifications", { com.ixlaren.drop.AppGraph.notifications.open() })
            }
            FrostButton(avatarInitials(online?.username, online?.email), onAccount, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
            FrostIconButton(
                if (power == PowerState.Locked) FrostIcons.lock else FrostIcons.power,
                "Power ${power.name.lowercase()}",
                onPower,
                variant = if (power == PowerState.Off) IconButtonVariant.Plain else IconButtonVariant.On,
            )
        }
        if (notice != null) Text(notice, style = FrostType.note, color = DropColors.Mut)
    }
}
