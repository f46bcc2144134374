package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a step starts: together with the step before it, or once that step is done.
 *
 * Gives back the single lazily created serializer for StartMode.
 */
@Serializable
enum class StartMode {
    @SerialName("with_previous") WithPrevious,
    @SerialName("after_previous") AfterPrevious
}
