/*
 * Describes a serializable level with its rules and optional escalation and decay settings.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to an empty rule list or to null.
 */
@Serializable
data class Level(
    val id: String,
    val name: String,
    val rules: List<Rule> = emptyList(),
    val escalation: Escalation? = null,
    @SerialName("decay_after_ms") val decayAfterMs: Long? = null,
)
