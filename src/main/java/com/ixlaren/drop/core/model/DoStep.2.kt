package com.ixlaren.drop.core.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A single action of a flow. The concrete step type is selected by the `do` field when
 * serialized.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("do")
sealed interface DoStep {

    /**
     * When the step starts.
     * @see StartMode
     */
    val start: StartMode

    /**
     * The value here is what `do` must hold to pick this type, so renaming it stops existing
     * serialized flows from decoding.
     */
    @SerialName("end")
    data class End(override val start: StartMode = StartMode.WithPrevious) : DoStep

    /**
     * Every field has a default, so an object with only `do` set still decodes, leaving the texts
     * null.
     */
    @SerialName("discord_shame")
    data class DiscordShame(
        val being: String? = null,
        val amount: String? = null,
        val adj: String? = null,
        val will: String? = null,

        override val start: StartMode = StartMode.WithPrevious
    ) : DoStep

    @SerialName("else")
    data class Else(override val start: StartMode = StartMode.WithPrevious) : DoStep
}
