package com.ixlaren.drop.online

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The PuppyClicker mirror, read from the `control` and `puppyclicker` objects of the online state.
 */
data class PuppyClickerMirror(
    val level: String,
    val pausedUntil: Long?,
    val linked: Boolean,
    val name: String,
    /** The account's PuppyClicker access, when the mirror carries it. */
    val puppyclickerEnabled: Boolean? = null,
) {
    companion object {
        /**
         * A null or partial object still parses: missing fields give unlinked, level "nothing" and
         * no pause.
         */
        fun parse(json: JsonObject?): PuppyClickerMirror {
            val control = json?.get("control") as? JsonObject
            val puppyclicker = json?.get("puppyclicker") as? JsonObject
            val linked = puppyclicker?.get("linked")?.jsonPrimitive?.booleanOrNull ?: false
            val level = levelOf(control?.get("puppyclicker_level")?.jsonPrimitive?.content)
            // Zero or negative paused_until means no pause, so 0 and -1 both give null.
            val pausedUntil = control?.get("paused_until")?.jsonPrimitive
                ?.longOrNull?.takeIf { it > 0 }
            // name: only kept once linked, otherwise empty.
            val name = if (linked) {
                // Whitespace is trimmed, so a blank name ends up empty.
                puppyclicker?.get("name")?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            } else {
                ""
            }
            return PuppyClickerMirror(level = level, pausedUntil = pausedUntil, linked = linked, name = name)
        }

        /** Returns [raw] when it is a known level, otherwise "nothing". */
        fun levelOf(raw: String?): String = if (raw in LEVELS) raw!! else "nothing"

        val LEVELS = listOf("nothing", "triggers", "full")
    }
}
