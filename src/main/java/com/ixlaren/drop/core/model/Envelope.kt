/*
 * Holds attack and decay durations in milliseconds, serialized under snake_case keys.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from input decode to the 120 and 250 defaults.
 */
@Serializable
data class Envelope(@SerialName("attack_ms") val attackMs: Long = 120, @SerialName("decay_ms") val decayMs: Long = 250)
