package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized as "goto"; marker, set and start may be omitted, taking their defaults.
 */
@Serializable
@SerialName("goto")
data class Goto(
    val marker: String = "",
    val set: String? = null,
    override val start: StartMode = StartMode.WithPrevious,
) : DoStep
