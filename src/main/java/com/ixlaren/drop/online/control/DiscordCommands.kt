/*
 * Keeps an immutable set of enabled Discord command groups in which SHOCK can only stay on while
 * TOYS is on. Every change goes through with, which patched and parse both fold over
 * DiscordCommand entries, while patchJson writes a change map out as JSON.
 */
package com.ixlaren.drop.online.control

import com.ixlaren.drop.online.control.DiscordCommand.MESSAGE
import com.ixlaren.drop.online.control.DiscordCommand.SHOCK
import com.ixlaren.drop.online.control.DiscordCommand.SPIRAL
import com.ixlaren.drop.online.control.DiscordCommand.TOYS
import com.ixlaren.drop.online.control.DiscordCommand.TRIGGERS
import com.ixlaren.drop.online.control.DiscordCommand.TYPE_TO_UNLOCK
import com.ixlaren.drop.online.control.DiscordCommand.WRITE_LINES
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** The set of enabled Discord command groups. */
data class DiscordCommands(val on: Set<DiscordCommand>) {

    /**
     * Returns a new value; e.g. on {TOYS, SHOCK}, with(TOYS, false) gives {}, and with(SHOCK,
     * true) on {SPIRAL} leaves {SPIRAL}.
     */
    fun with(command: DiscordCommand, enabled: Boolean): DiscordCommands {
        val next = if (enabled) on + command else on - command
        // SHOCK can only stay enabled while TOYS is enabled.
        val coerced = if (TOYS in next) next else next - SHOCK
        return DiscordCommands(coerced)
    }

    /** Applies the given per-group changes in declaration order of [DiscordCommand]. */
    fun patched(changes: Map<DiscordCommand, Boolean>): DiscordCommands =
        DiscordCommand.entries.fold(this) { acc, command ->
            val enabled = changes[command] ?: return@fold acc
            // SHOCK is checked at each step, so a map turning on both SHOCK and TOYS keeps SHOCK
            // only if TOYS comes first in entries.
            acc.with(command, enabled)
        }

    companion object {
        val DEFAULT = DiscordCommands(setOf(SPIRAL, TYPE_TO_UNLOCK, WRITE_LINES, MESSAGE, TRIGGERS))

        fun parse(element: JsonElement?): DiscordCommands? {
            // Anything but a JSON object, null included, yields null; any group whose key gives no
            // boolean keeps its DEFAULT state.
            val body = element as? JsonObject ?: return null
            return DiscordCommand.entries.fold(DEFAULT) { acc, group ->
                val enabled = body.bool(group.key) ?: return@fold acc
                acc.with(group, enabled)
            }
        }

        /** Encodes the changes as a `{group key: bool}` JSON object. */
        fun patchJson(changes: Map<DiscordCommand, Boolean>): JsonObject =
            buildJsonObject { for ((group, enabled) in changes) put(group.key, JsonPrimitive(enabled)) }
    }
}
