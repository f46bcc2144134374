package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a timeout step pauses.
 *
 * Gives back the single lazily created serializer for TimeoutScopeKind.
 */
@Serializable
enum class TimeoutScopeKind {
    @SerialName("this_effect") ThisEffect,
    @SerialName("this_rule") ThisRule,
    @SerialName("level") Level,
    @SerialName("all_effects") AllEffects
}
