/*
 * A manual trigger in the console, known by id and name.
 */
package com.ixlaren.drop.online

data class ConsoleTrigger(
    val id: String,
    val name: String,
)
