package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where an effect is drawn: over the matched region or over the whole screen.
 *
 * Gives back the single lazily created serializer for Scope.
 */
@Serializable
enum class Scope {
    @SerialName("region") Region,
    @SerialName("whole_screen") WholeScreen
}
