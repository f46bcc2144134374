/*
 * Builds the JSON body for a per-guild update, where command groups are either set one by one or
 * reset with an explicit null.
 */
package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Per-guild capability patch; only the set fields are serialized.
 */
data class GuildPatch(
    val mode: String? = null,
    val commands: Map<DiscordCommand, Boolean>? = null,
    /** Sends a literal `commands: null`. Wins over [commands]. */
    val defaultCommands: Boolean = false,
    val roleId: String? = null,
    val announceLive: Boolean? = null,
) {
    fun toJson(): JsonObject = buildJsonObject {
        mode?.let { put("mode", JsonPrimitive(it)) }
        when {
            defaultCommands -> put("commands", JsonNull)
            commands != null -> put("commands", DiscordCommands.patchJson(commands))
        }
        roleId?.let { put("role_id", JsonPrimitive(it)) }
        announceLive?.let { put("announce_live", it) }
    }
}
