/*
 * Turns Discord mode strings and command values into the labels, icons and notes shown in the
 * control UI. modeLabel finds a mode's position in DiscordSettings.MODES and reads the label at
 * that position in MODE_LABELS, so the two lists must stay in the same order. spec gives each
 * command its CommandSpec, and visible decides which commands are listed.
 */
package com.ixlaren.drop.ui.control

import androidx.compose.ui.graphics.vector.ImageVector

import com.ixlaren.drop.online.control.DiscordCommand
import com.ixlaren.drop.online.control.DiscordSettings
import com.ixlaren.drop.ui.components.FrostIcons

object DiscordFormat {

    /** Display labels, index-aligned with [DiscordSettings.MODES]. */
    val MODE_LABELS: List<String> = listOf("Never", "Public session only", "When on")

    /** Display data for one Discord command: its label, icon and an optional note. */
    data class CommandSpec(val label: String, val icon: ImageVector, val note: String?)

    /**
     * An unknown mode makes indexOf return -1, getOrNull then gives null, and the label falls back
     * to "Default"; a mode at index 1 shows "Public session only".
     */
    fun modeLabel(mode: String): String =
        DiscordSettings.MODES.indexOf(mode).let { idx -> MODE_LABELS.getOrNull(idx) ?: "Default" }

    /**
     * The when covers every DiscordCommand without an else, so a new enum entry won't compile
     * until it gets a spec here.
     */
    fun spec(c: DiscordCommand): CommandSpec =
        when (c) {
            DiscordCommand.MESSAGE -> CommandSpec("Message", FrostIcons.mail, null)
            DiscordCommand.FLASH -> CommandSpec("Flash", FrostIcons.flash, "Flash text for 300 ms.")
            DiscordCommand.BLIND -> CommandSpec("Blind", FrostIcons.eyeOff, "Censor bar over the whole screen for 3 s.")
            DiscordCommand.SPIRAL -> CommandSpec("Spiral", FrostIcons.spin, null)
            DiscordCommand.WRITE_LINES -> CommandSpec("Write lines", FrostIcons.text, null)
            DiscordCommand.TOYS -> CommandSpec("Toys", FrostIcons.vibe, "Up to your Max for others.")
            DiscordCommand.SHOCK -> CommandSpec("Shock", FrostIcons.bolt, "Up to your Max for others.")
            DiscordCommand.TYPE_TO_UNLOCK -> CommandSpec("Type to Unlock", FrostIcons.keyboard, null)
            DiscordCommand.TRIGGERS -> CommandSpec("Triggers", FrostIcons.play, "Runs every step of the rule, toys and shocks included.")
        }

    /** All commands, leaving out toys and shock unless [include] is set. */
    fun visible(include: Boolean): List<DiscordCommand> =
        DiscordCommand.entries.filter { include || (it != DiscordCommand.TOYS && it != DiscordCommand.SHOCK) }
}
