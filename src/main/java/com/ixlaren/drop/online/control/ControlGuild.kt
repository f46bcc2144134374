/*
 * Holds one guild's entry and builds it from a JSON object. Fields that are absent or not accepted
 * fall back to defaults, such as tier "none", mode "default" and an empty name, instead of failing
 * the parse.
 */
package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonObject

/** A guild entry — per-guild experience mode + Discord command gates. */
data class ControlGuild(
    val guildId: String,
    val name: String,
    val memberCount: Long?,
    val tier: String,            // "none" | "link" | "friends"
    val icon: String?,
    val main: Boolean,
    val mode: String,            // "default" | DiscordSettings.MODES
    val commands: DiscordCommands?,
    val roleId: String,
    val announceLive: Boolean,
) {
    companion object {
        /**
         * Accepted modes are every DiscordSettings mode plus "default", which parse uses as the
         * fallback.
         */
        val GUILD_MODES = DiscordSettings.MODES + "default"
        fun parse(o: JsonObject): ControlGuild? {
            // A missing or empty guild_id rejects the whole entry, so callers must handle null.
            val gid = string("guild_id", o)?.takeIf { it.isNotEmpty() } ?: return null
            // main is true only when read as true, while announceLive is false only when read as
            // false; for example, an absent announce_live gives true.
            return ControlGuild(
                guildId = gid,
                tier = string("tier", o)?.takeIf { it == "link" || it == "friends" } ?: "none",
                name = string("name", o) ?: "",
                memberCount = long("member_count", o),
                icon = string("icon", o)?.takeIf { it.isNotEmpty() },
                main = bool("main", o) == true,
                mode = string("mode", o)?.takeIf { it in GUILD_MODES } ?: "default",
                commands = DiscordCommands.parse(o["commands"]),
                roleId = string("role_id", o) ?: "",
                announceLive = bool("announce_live", o) != false,
            )
        }
    }
}
