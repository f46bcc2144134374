package com.ixlaren.drop.online

/** Discord link state of the account. */
data class DiscordState(
    val connected: Boolean,
    val username: String,
    val verified: Boolean,
    val moderator: Boolean,
    val linkedAt: String,
    val reauthRequired: Boolean,
    val oauthAvailable: Boolean,
    val shameAvailable: Boolean,
)
