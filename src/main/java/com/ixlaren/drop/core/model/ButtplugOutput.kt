package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Buttplug device outputs, one to one with the engine's.
 *
 * Companion accessor; the serializer is built once by the lazy delegate and reused.
 * Every call returns the same cached instance rather than building a new serializer.
 */
@Serializable
enum class ButtplugOutput {
    @SerialName("vibrate") Vibrate,
    @SerialName("rotate") Rotate,
    @SerialName("oscillate") Oscillate,
    @SerialName("constrict") Constrict,
    @SerialName("position") Position,
    @SerialName("led") Led,
    @SerialName("spray") Spray,
    @SerialName("temperature") Temperature
}
