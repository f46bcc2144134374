package com.ixlaren.drop.online.control

/**
 * Everything the Discord surface needs: device-side settings (mode, command groups,
 * consent, announce text, dm) plus the bot and account facts.
 */
data class DiscordSettings(
    val mode: String,
    val commands: DiscordCommands,
    val consent: String,
    val announceText: String,
    val dm: Boolean,
    /** The managed bot, or null when there is none. */
    val bot: DiscordBot?,
    val botAvailable: Boolean,
    /** Supporter tier. */
    val supporter: Boolean,
) {
    /**
     * bot, botAvailable and supporter never come from the patch; commands are merged per group, so
     * the SHOCK and TOYS rule still applies.
     */
    fun applied(patch: DiscordPatch): DiscordSettings = DiscordSettings(
        mode = patch.mode ?: mode,
        commands = patch.commands?.let { commands.patched(it) } ?: commands,
        consent = patch.consent ?: consent,
        announceText = patch.announceText ?: announceText,
        dm = patch.dm ?: dm,
        bot = bot,
        botAvailable = botAvailable,
        supporter = supporter,
    )

    companion object {
        val MODES = listOf("never", "public", "on")
    }
}
