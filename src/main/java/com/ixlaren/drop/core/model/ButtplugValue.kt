/*
 * Models a serializable command as one of three cases, chosen in JSON by a "mode" field holding
 * "set", "adjust" or "stop".
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("mode")
sealed interface ButtplugValue {
    @Serializable
    @SerialName("set")
    data class Set(val percent: Float) : ButtplugValue

    /**
     * The JSON key is by_percent, not the property name.
     */
    @Serializable
    @SerialName("adjust")
    data class Adjust(@SerialName("by_percent") val byPercent: Float) : ButtplugValue

    @Serializable
    @SerialName("stop")
    data object Stop : ButtplugValue
}
