/*
 * Builds the bodies of two friend screens as composable lambdas that run in a ColumnScope, with
 * all data and callbacks passed in from the caller. The list body shows the user's own code, then
 * an add-friend row that is disabled while busy, then one row per friend with a toggle that
 * reports the friend and the new value. The sheet body shows one friend's header, then a control
 * toggle and, only when the friend's domOffered is set, a settings row. Neither lambda holds its
 * own state; the locked settings row only sets the walletShareState it is given to true.
 */
package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.online.FriendsRepository

// Friends list: own code, the add-friend row and one row per friend
internal fun friendRowsContent(
    myCode: String, busy: Boolean, friendCode: String,
    onFriendCodeChange: (String) -> Unit, friends: List<FriendsRepository.Friend>,
    onSetFriendControl: (FriendsRepository.Friend, Boolean) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    MyCodeRow(myCode)
    AddFriendRow(!busy, friendCode, onFriendCodeChange)
    for (friend in friends) {
        // Rows follow the order of the friends list. Each toggle shows allowTrigger and passes the
        // friend along with the new value, so one shared callback can tell which friend changed.
        com.ixlaren.drop.ui.components.FrostRow(
            title = friend.name,
            detail = "can control me",
            leading = com.ixlaren.drop.ui.components.FrostIcons.user,
            value = true,
            trailing = {
                com.ixlaren.drop.ui.components.FrostToggle(
                    value = friend.allowTrigger,
                    onValueChange = { onSetFriendControl(friend, it) },
                )
            },
        )
    }
}

// Sheet for a single friend: header with avatar and status, then the permission toggles
internal fun friendSheetContent(
    friend: FriendsRepository.Friend, onSetControl: (Boolean) -> Unit,
    canDom: Boolean, onSetDom: (Boolean) -> Unit,
    onOpenSessionDom: () -> Unit, walletShareState: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    androidx.compose.foundation.layout.Row(
        modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(bottom = 6.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // The avatar gets initials built from the name, plus userId and avatarUrl.
        com.ixlaren.drop.ui.components.Avatar(
            name = com.ixlaren.drop.ui.friends.initialsOf(friend.name),
            userId = friend.userId, avatarUrl = friend.avatarUrl,
        )
        // The name is limited to one line and clipped, so a long name cannot push the status dot
        // and close button out of the header.
        androidx.compose.material3.Text(
            text = friend.name,
            modifier = androidx.compose.ui.Modifier,
            color = com.ixlaren.drop.ui.theme.DropColors.Tx,
            fontFamily = null,
            fontSize = androidx.compose.ui.unit.TextUnit.Unspecified,
            fontStyle = null,
            fontWeight = null,
            letterSpacing = androidx.compose.ui.unit.TextUnit.Unspecified,
            textDecoration = null,
            textAlign = null,
            lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified,
            overflow = androidx.compose.ui.text.style.TextOverflow.Clip,
            softWrap = true,
            maxLines = 1,
            minLines = 1,
            style = com.ixlaren.drop.ui.theme.FrostSans.styles.heading,
        )
        // Both the dot's label and its tone come from friend.online: "online" with Ok, otherwise
        // "offline" with Off.
        com.ixlaren.drop.ui.components.StatusDot(
            text = if (friend.online) "online" else "offline",
            color = if (friend.online) com.ixlaren.drop.ui.components.StatusTone.Ok else com.ixlaren.drop.ui.components.StatusTone.Off,
        )
        // The weight of 1f takes up the remaining width, which pushes the close button to the end
        // of the row.
        androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.weight(1f))
        com.ixlaren.drop.ui.components.FrostIconButton(
            icon = com.ixlaren.drop.ui.components.FrostIcons.x, tooltip = "Close",
            onClick = onOpenSessionDom,
        )
    }
    com.ixlaren.drop.ui.control.ToggleRow(
        title = "Can control me",
        checked = friend.allowTrigger, onCheckedChange = onSetControl,
        first = true,
    )
    if (friend.domOffered) {
        // Without the right to grant it, the setting is shown as a locked row instead of a toggle
        if (!canDom && !friend.allowDom) com.ixlaren.drop.ui.components.FrostRow(
            title = "Can edit settings",
            detail = "Install and delete rules, and switch profiles",
            onClick = remember { { walletShareState.value = true } },
            trailing = com.ixlaren.drop.ui.control.lockedTrailing,
            trailingChevron = true,
        ) else com.ixlaren.drop.ui.control.ToggleRow(
            title = "Can edit settings",
            checked = friend.allowDom, onCheckedChange = onSetDom,
            subtitle = "Install and delete rules, and switch profiles",
        )
    }
}
