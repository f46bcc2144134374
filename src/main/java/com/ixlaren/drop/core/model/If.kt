package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized as "if"; the nested steps in of are required, and gate defaults to All.
 */
@Serializable
@SerialName("if")
data class If(
    val gate: Gate = Gate.All,
    val of: List<DoStep>,
    override val start: StartMode = StartMode.WithPrevious,
) : DoStep
