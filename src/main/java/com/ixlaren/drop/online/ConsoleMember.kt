/*
 * One member's row in the console: presence, lock, power and selection.
 */
package com.ixlaren.drop.online

data class ConsoleMember(
    val id: String,
    val name: String,
    val online: Boolean,
    val locked: Boolean,
    val lockedUntil: Long?,
    val powered: Boolean?,
    val selected: Boolean,
)
