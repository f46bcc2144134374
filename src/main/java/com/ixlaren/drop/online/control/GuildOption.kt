/*
 * A guild reduced to its id and display name.
 */
package com.ixlaren.drop.online.control

data class GuildOption(val id: String, val name: String)
