package com.ixlaren.drop.online.control

/**
 * A refusal: an optional error code and the refusal line to show.
 */
data class DiscordRefusal(val code: String?, val line: String)
