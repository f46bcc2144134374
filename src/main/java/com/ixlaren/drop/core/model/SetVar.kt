package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded as "set_var"; only name is required, other absent fields decode as null.
 */
@Serializable
@SerialName("set_var")
data class SetVar(
    val name: String,
    val value: Long? = null,
    val add: Long? = null,
    val min: Long? = null,
    val max: Long? = null,
    val text: String? = null,
    override val start: StartMode = StartMode.WithPrevious,
) : DoStep
