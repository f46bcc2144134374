package com.ixlaren.drop.ui.shell

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.SheetFooter
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

private val LOCK_MINUTES = listOf(15, 30, 60, 120)

/**
 * Locks the running session: for a number of minutes ("time") or until it turns itself off
 * ("auto_off"). Power off is refused while the lock holds.
 */
@Composable
fun LockSheet(session: Session, onDismiss: () -> Unit, onStart: (Int, String) -> Unit) {
    var minutes by remember { mutableIntStateOf(1) }
    var untilAutoOff by remember { mutableStateOf(false) }
    FrostSheet(onDismiss, title = "Lock session", subtitle = if (session.enabled) null else "Turn the session on to lock it") {
        Seg(listOf("For a while", "Until auto-off"), if (untilAutoOff) 1 else 0, { untilAutoOff = it == 1 }, Modifier.padding(top = 12.dp), fill = true)
        if (!untilAutoOff) {
            Seg(LOCK_MINUTES.map { "$it min" }, minutes, { minutes = it }, Modifier.padding(top = 8.dp), fill = true)
        }
        SheetFooter {
            FrostButton("Cancel", onDismiss, variant = ButtonVariant.Ghost)
            FrostButton("Lock", {
                onStart(LOCK_MINUTES[minutes], if (untilAutoOff) "auto_off" else "time")
                onDismiss()
            }, enabled = session.enabled, icon = FrostIcons.lock)
        }
    }
}

/**
 * The active profile's levels; picking one sets it. While the session is locked the profile's
 * lockLevelSwitch rule decides (the view model refuses what it forbids).
 */
@Composable
fun LevelSheet(
    view: List<Level>,
    current: Int,
    onSession: Boolean,
    lockLevelSwitch: String,
    profileName: String,
    onSet: (Int) -> Unit,
    onManage: () -> Unit,
    onDismiss: () -> Unit,
) {
    FrostSheet(onDismiss, title = "Levels", subtitle = profileName) {
        view.forEachIndexed { i, level ->
            val blocked = onSession && lockLevelSwitch == "no_changes" && i != current
            FrostRow(level.name, active = i == current, locked = blocked, first = i == 0, onClick = { if (!blocked) onSet(i) })
        }
        if (onSession) Text("Locked · $lockLevelSwitch", style = FrostType.note, color = DropColors.Mut, modifier = Modifier.padding(top = 8.dp))
        SheetFooter { FrostButton("Manage levels", onManage, variant = ButtonVariant.Outline) }
    }
}

/** The account button's menu: account, friends, your market shares, notifications, settings, sign out. */
@Composable
fun AccountMenu(
    online: OnlineStore.OnlineState?,
    onDismiss: () -> Unit,
    onAccount: () -> Unit,
    onSignOut: () -> Unit,
    onFriends: () -> Unit,
    onNotifications: () -> Unit,
    onClose: () -> Unit,
    onSettings: () -> Unit,
    onSupport: () -> Unit,
    onShares: () -> Unit,
) {
    val signedIn = online?.signedIn == true
    FrostSheet(onDismiss, title = if (signedIn) online?.username?.ifEmpty { null } ?: online?.email else "Account") {
        FrostRow(if (signedIn) "Account" else "Sign in", icon = FrostIcons.user, first = true, onClick = onAccount)
        if (signedIn) {
            FrostRow("Friends", onClick = onFriends)
            FrostRow("My Shares", onClick = onShares)
            FrostRow("Notifications", icon = FrostIcons.bell, onClick = onNotifications)
        }
        FrostRow("Settings", onClick = onSettings)
        FrostRow("Support", onClick = onSupport)
        if (signedIn) FrostRow("Sign out", onClick = onSignOut)
        SheetFooter { FrostButton("Close", onClose, variant = ButtonVariant.Ghost) }
    }
}
