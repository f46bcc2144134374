package com.ixlaren.drop.ui.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp

import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.online.control.ControlSettings
import com.ixlaren.drop.online.control.DiscordState
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel

/** The three access levels as buttons; [onPick] gets the raw level, [pickable] says which index can be picked. */
@Composable
private fun LevelSeg(level: String, pickable: (Int) -> Boolean, onPick: (Any?) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ControlFormat.LEVELS.forEachIndexed { i, value ->
            FrostButton(
                ControlFormat.LEVEL_LABELS[i],
                onClick = { onPick(value) },
                modifier = Modifier.weight(1f),
                variant = if (value == level) ButtonVariant.Primary else ButtonVariant.Secondary,
                size = ButtonSize.Small,
                enabled = pickable(i),
            )
        }
    }
}

/** Who may control you through your share link, and the link itself (copy, make a new one). */
@Composable
fun LinkAudience(settings: ControlSettings, viewModel: ControlViewModel, enabled: Boolean) {
    val clipboard = LocalClipboardManager.current
    val copied = remember(settings.linkUrl) { mutableStateOf(false) }
    SectionLabel("share link")
    FrostRows {
        LevelSeg(settings.linkLevel, ControlMeTabLambda11(true, enabled), ControlMeTabLambda2(viewModel, 1))
        val url = settings.linkUrl
        if (url != null && ControlFormat.granted(settings.linkLevel)) {
            FrostRow(
                url,
                trailing = {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FrostButton(
                            if (copied.value) "Copied" else "Copy",
                            onClick = ControlMeTabLambda25(clipboard, url, copied, 0),
                            variant = ButtonVariant.Secondary,
                            size = ButtonSize.Small,
                        )
                        FrostButton(
                            "New link",
                            onClick = { viewModel.run { viewModel.regenerateLink() } },
                            variant = ButtonVariant.Secondary,
                            size = ButtonSize.Small,
                            enabled = enabled,
                        )
                    }
                },
            )
        }
    }
}

/**
 * The Control tab's own page: the pause, who may control you (friends, the share link), who is
 * connected now (end or block each), and rows to the Discord, toys and log pages.
 */
@Composable
fun ControlMeTab(
    model: ControlViewModel,
    actions: DropAppActions,
    onDiscord: () -> Unit,
    onToys: () -> Unit,
    onLog: () -> Unit,
) {
    val account by model.account.collectAsState()
    val settings by model.settings.collectAsState()
    val error by model.settingsError.collectAsState()
    val viewers by model.viewers.collectAsState()
    LaunchedEffect(model, account.signedIn) { model.open() }
    LaunchedEffect(model) { model.messages.collect { actions.message(it) } }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val s = settings
        if (!account.signedIn || s == null) {
            Note(error ?: "sign in to let friends or a link control you")
            return@Column
        }
        RemoteControlSection()
        val pausedUntil = viewers.pausedUntil ?: s.pausedUntil
        FrostRows {
            if (pausedUntil != null) {
                FrostRow(
                    "Paused until ${ControlFormat.clock(pausedUntil, System.currentTimeMillis())}",
                    trailing = { FrostButton("Unpause", model::unpause, size = ButtonSize.Small) },
                )
            } else {
                FrostRow(
                    ControlFormat.connections(viewers.viewers),
                    trailing = { PauseButton(false) },
                )
            }
            for (viewer in viewers.viewers) {
                FrostRow(
                    viewer.name.ifEmpty { "Someone" },
                    subtitle = "via ${ControlFormat.viaWord(viewer.via)}",
                    trailing = {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            FrostButton("End", { model.endViewer(viewer, false) }, variant = ButtonVariant.Secondary, size = ButtonSize.Small)
                            FrostButton("Block", { model.endViewer(viewer, true) }, variant = ButtonVariant.Danger, size = ButtonSize.Small)
                        }
                    },
                )
            }
        }
        SectionLabel("friends")
        FrostRows { LevelSeg(s.friendsLevel, ControlMeTabLambda11(true, true), ControlMeTabLambda2(model, 0)) }
        LinkAudience(s, model, true)
        FrostRows {
            FrostRow("Discord", onClick = onDiscord)
            FrostRow("Toys", onClick = onToys)
            FrostRow("Log", onClick = onLog)
        }
    }
}

/** The Control tab's Discord page: the bot's state and the account's servers. */
@Composable
fun DiscordPage(model: ControlViewModel, actions: DropAppActions) {
    val discord: DiscordViewModel = viewModel()
    val account by model.account.collectAsState()
    val state by discord.state.collectAsState()
    val viewers by model.viewers.collectAsState()
    val control by model.settings.collectAsState()
    LaunchedEffect(discord, account.signedIn) { if (account.signedIn) discord.refresh() }
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        when (val s = state) {
            is DiscordState.Loaded -> DiscordServers(discord, s.settings, actions::openAccount, paused = (viewers.pausedUntil ?: control?.pausedUntil) != null)
            DiscordState.Unavailable -> Note("Discord isn't available for this account.")
            DiscordState.Loading -> Note(if (account.signedIn) "Loading…" else "sign in to share control on Discord")
        }
    }
}
