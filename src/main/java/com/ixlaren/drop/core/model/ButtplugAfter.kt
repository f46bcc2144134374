/*
 * Pairs a duration (JSON key duration_ms) with an end action; an absent additive decodes as null.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ButtplugAfter(
    @SerialName("duration_ms") val durationMs: Long,
    val action: ButtplugEndAction,
    val additive: Boolean? = null,
)
