package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How the checks of a gate combine: all must hold, any may, or exactly one.
 *
 * The enum serializer is created once through the lazy delegate and then reused.
 */
@Serializable
enum class Gate {
    @SerialName("all") All,
    @SerialName("any") Any,
    @SerialName("one") One
}
