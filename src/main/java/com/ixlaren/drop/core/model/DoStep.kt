package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** A step that performs an action. */
@JsonClassDiscriminator("do")
sealed interface DoStep {
    /**
     * Every variant defaults this to StartMode.WithPrevious, so JSON may omit start.
     */
    val start: StartMode

    /**
     * Encoded with the "do" key set to "chaster_add_time"; seconds has no default and must be
     * present.
     */
    @Serializable
    @SerialName("chaster_add_time")
    data class ChasterAddTime(
        val seconds: Int,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    /** Apply a named effect set. */
    @Serializable
    @SerialName("apply_effect_set")
    data class ApplyEffectSet @JvmOverloads constructor(
        val set: String,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep

    /**
     * Only output and value are required; the JSON key for onEnd is "on_end".
     */
    @Serializable
    @SerialName("buttplug")
    data class Buttplug(
        val output: ButtplugOutput,
        val value: ButtplugValue,
        val force: Boolean = false,
        val device: String? = null,
        @SerialName("on_end") val onEnd: ButtplugEndAction? = null,
        val after: ButtplugAfter? = null,
        override val start: StartMode = StartMode.WithPrevious,
    ) : DoStep
}
