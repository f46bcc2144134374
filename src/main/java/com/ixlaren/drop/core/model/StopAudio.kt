package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded as "stop_audio"; asset is required, start defaults to WithPrevious.
 */
@Serializable
@SerialName("stop_audio")
data class StopAudio(
    val asset: String,
    override val start: StartMode = StartMode.WithPrevious,
) : DoStep
