/*
 * Closed set of end actions: three modes with no fields, plus Custom, which carries an output and
 * a value.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** Serialized polymorphically, with the variant named in the "mode" field. */
@Serializable
@JsonClassDiscriminator("mode")
sealed interface ButtplugEndAction {
    /**
     * Encodes as the mode field alone, e.g. {"mode":"inverse"}.
     */
    @Serializable
    @SerialName("inverse")
    data object Inverse : ButtplugEndAction

    @Serializable
    @SerialName("hold")
    data object Hold : ButtplugEndAction

    @Serializable
    @SerialName("stop")
    data object Stop : ButtplugEndAction

    /**
     * Encodes its output and value fields beside "mode": "custom".
     */
    @Serializable
    @SerialName("custom")
    data class Custom(val output: ButtplugOutput, val value: ButtplugValue) : ButtplugEndAction
}
