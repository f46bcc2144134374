package com.ixlaren.drop.online.control

/**
 * Discord settings load state; `Loaded` carries the assembled [DiscordSettings].
 */
sealed interface DiscordState {
    data object Loading : DiscordState
    /**
     * Carries no cause, so callers cannot tell why loading failed.
     */
    data object Unavailable : DiscordState
    data class Loaded(val settings: DiscordSettings) : DiscordState
}
