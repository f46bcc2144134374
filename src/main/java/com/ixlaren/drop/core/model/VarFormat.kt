package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a variable is shown. formatVar keys on the declaration order.
 *
 * Gives back the single lazily created serializer for VarFormat.
 */
@Serializable
enum class VarFormat {
    @SerialName("number") Number,
    @SerialName("text") Text,
    @SerialName("timer") Timer,
    @SerialName("money") Money
}
