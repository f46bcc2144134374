package com.ixlaren.drop.ui.control

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.online.control.BotState
import com.ixlaren.drop.online.control.ControlGuild
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The Discord page's data: the Discord settings with the managed bot, and the account's servers. */
class DiscordViewModel : ViewModel() {
    val repo = AppGraph.accountManager.controlRepository
    val state = repo.discord.state
    val guilds = repo.guilds.state
    val servers = repo.guilds.servers

    /** Loads the Discord settings and the servers again. */
    fun refresh() {
        viewModelScope.launch {
            repo.discord.load()
            repo.guilds.load()
        }
    }

    /** Puts the bot in [guild] or takes it out, then reloads the settings that name it. */
    fun setBot(guild: ControlGuild, bot: BotState) {
        viewModelScope.launch {
            val token = repo.token()
            if (bot == BotState.Present) {
                repo.discord.api.post("/control/discord/bot", buildJsonObject { put("guild_id", guild.guildId) }, token)
            } else {
                repo.discord.api.delete("/control/discord/bot", token)
            }
            repo.discord.load()
        }
    }
}
