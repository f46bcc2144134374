/*
 * Loading and Unavailable carry no data; only Loaded holds the guild options and the linked flag.
 */
package com.ixlaren.drop.online.control

/** Guild list load state. */
sealed interface GuildsState {
    data object Loading : GuildsState
    data object Unavailable : GuildsState
    data class Loaded(val guilds: List<GuildOption>, val linked: Boolean) : GuildsState
}
