package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The JSON field "do" selects the subclass by its SerialName, so "open_shock" decodes as
 * OpenShock.
 */
@Serializable
@JsonClassDiscriminator("do")
sealed interface DoStep {
    /**
     * When omitted from JSON, every step defaults to StartMode.WithPrevious.
     */
    val start: StartMode

    @Serializable
    @SerialName("open_shock")
    data class OpenShock(
        val kind: ShockKind = ShockKind.Shock,
        val intensity: Int,
        @SerialName("duration_ms") val durationMs: Long,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    @Serializable
    @SerialName("increase_level")
    data class IncreaseLevel(
        val by: Int,
        val to: String? = null,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    @Serializable
    @SerialName("marker")
    data class Marker(
        val name: String,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep
}
