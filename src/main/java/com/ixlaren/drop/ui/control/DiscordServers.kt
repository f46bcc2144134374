package com.ixlaren.drop.ui.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.online.control.BotState
import com.ixlaren.drop.online.control.ControlGuild
import com.ixlaren.drop.online.control.DiscordSettings
import com.ixlaren.drop.online.control.GuildsState
import com.ixlaren.drop.ui.components.Avatar
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.StatusDot
import com.ixlaren.drop.ui.components.StatusTone
import com.ixlaren.drop.ui.friends.initialsOf
import com.ixlaren.drop.ui.rules.RulesTabLambda1

/** A server's icon, or its initials until the icon loads. */
@Composable
fun GuildIcon(guild: ControlGuild) {
    Avatar(initialsOf(guild.name), seed = guild.guildId, avatarUrl = guild.icon)
}

/**
 * One of the account's servers: its size and who it lets control you, whether [botName] is in
 * it ([botHere]); tapped ([onClick]) it opens to add or remove the bot ([onBot]).
 */
@Composable
fun GuildRow(guild: ControlGuild, botName: String, expanded: Boolean, botHere: Boolean, onClick: () -> Unit, onBot: (BotState) -> Unit) {
    FrostRow(
        guild.name,
        subtitle = listOfNotNull(guild.memberCount?.let { "$it members" }, "main".takeIf { guild.main }, DiscordFormat.modeLabel(guild.mode))
            .joinToString(" · "),
        onClick = onClick,
        trailing = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (botHere) StatusDot(botName.ifEmpty { "bot" }, tone = StatusTone.Ok)
                GuildIcon(guild)
            }
        },
    )
    if (expanded) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
            if (botHere) {
                FrostButton("Remove the bot", { onBot(BotState.Absent) }, variant = ButtonVariant.Secondary, size = ButtonSize.Small)
            } else {
                FrostButton("Add the bot", { onBot(BotState.Present) }, size = ButtonSize.Small)
            }
        }
    }
}

/**
 * The bot's state, with the pause ([paused]: control is paused now), and the account's servers;
 * [onInvite] links a Discord account when none is.
 */
@Composable
fun DiscordServers(model: DiscordViewModel, settings: DiscordSettings, onInvite: () -> Unit, paused: Boolean = false) {
    val guilds by model.guilds.collectAsState()
    val servers by model.servers.collectAsState()
    val open = remember { mutableStateOf<Any?>(null) }
    val bot = settings.bot
    SectionLabel("bot")
    FrostRows {
        FrostRow(
            when {
                bot != null -> "${bot.name.ifEmpty { "The bot" }} is in ${servers.firstOrNull { it.guildId == bot.guildId }?.name ?: "a server"}"
                settings.botAvailable -> "The bot is in none of your servers"
                else -> "No bot for this account"
            },
            value = DiscordFormat.modeLabel(settings.mode),
            first = true,
            trailing = { PauseButton(paused) },
        )
    }
    SectionLabel("servers")
    if (servers.isEmpty()) {
        Note(if ((guilds as? GuildsState.Loaded)?.linked == true) "None of your servers share control yet." else "Link your Discord account to list your servers.")
        FrostButton("Link Discord", onInvite, variant = ButtonVariant.Secondary, size = ButtonSize.Small)
    } else {
        FrostRows {
            for (g in servers) {
                val expanded = open.value == g.guildId
                GuildRow(g, bot?.name.orEmpty(), expanded, bot?.guildId == g.guildId, RulesTabLambda1(g, open, expanded, 1)) { state ->
                    model.setBot(g, state)
                }
            }
        }
    }
}
