package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Whether a match must overlap its zone or lie fully inside it.
 *
 * Gives back the single lazily created serializer for ZoneMode.
 */
@Serializable
enum class ZoneMode {
    @SerialName("overlaps") Overlaps,
    @SerialName("inside") Inside
}
