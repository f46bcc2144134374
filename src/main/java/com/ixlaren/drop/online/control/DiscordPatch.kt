/*
 * Turns a partial Discord-settings update into a JSON body under snake_case keys, while
 * DiscordSettings.applied merges the same patch into local settings.
 */
package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Partial Discord-settings patch; only the non-null fields are serialized.
 */
data class DiscordPatch(
    val mode: String? = null,
    val commands: Map<DiscordCommand, Boolean>? = null,
    val consent: String? = null,
    val announceText: String? = null,
    val dm: Boolean? = null,
) {
    fun toJson(): JsonObject = buildJsonObject {
        mode?.let { put("mode", JsonPrimitive(it)) }
        // Commands nest as their own object keyed by group key, so an empty map still sends an
        // empty object.
        commands?.let { put("commands", DiscordCommands.patchJson(it)) }
        consent?.let { put("consent", JsonPrimitive(it)) }
        announceText?.let { put("announce_text", JsonPrimitive(it)) }
        dm?.let { put("dm", it) }
    }
}
