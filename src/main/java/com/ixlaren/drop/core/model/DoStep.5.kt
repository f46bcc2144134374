package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonObject

/**
 * The JSON field "do" picks the subtype by its SerialName, such as "apply_effect"; an unlisted
 * value makes decoding fail.
 */
@JsonClassDiscriminator("do")
@Serializable
sealed interface DoStep {
    /**
     * Every subtype here defaults start to WithPrevious when the field is absent.
     */
    val start: StartMode

    @Serializable
    @SerialName("apply_effect")
    data class ApplyEffect(
        val effect: String,
        val scope: Scope,
        val style: JsonObject? = null,
        val length: Lifetime? = null,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    @Serializable
    @SerialName("adjust_system_volume")
    data class AdjustSystemVolume(
        @SerialName("by_percent") val byPercent: Float,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    @Serializable
    @SerialName("apply_effect_set")
    data class ApplyEffectSet(
        val set: String,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep
}
