/*
 * Serializable pair of a trigger count and a millisecond window, the latter serialized as
 * within_ms.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Escalation(
    val triggers: Int,
    @SerialName("within_ms") val withinMs: Long,
)
