package com.ixlaren.drop.online.control

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One logged control action: when it happened, what kind it was, through which channel, and who did it.
 */
@Serializable
data class ControlLogEntry(
    val ts: Long,
    val kind: String,
    val via: String,
    val name: String = "",
    val detail: String = "",
    @SerialName("viewer_id") val viewerId: String? = null,
)
