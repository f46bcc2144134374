/*
 * Immutable record of one control effect; its block may be absent.
 */
package com.ixlaren.drop.online.control

/**
 * Equality and copy cover all five properties.
 */
data class ControlEffect(
    val id: String,
    val name: String,
    val type: String,
    val available: Boolean,
    val block: FireBlock?
)
