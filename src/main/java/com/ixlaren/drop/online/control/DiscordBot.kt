package com.ixlaren.drop.online.control

/** A Discord server the bot is in. */
data class DiscordBot(val guildId: String, val name: String)
