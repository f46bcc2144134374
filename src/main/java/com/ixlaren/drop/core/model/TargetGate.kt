package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where the user must point for a rule to fire; written by TargetGateSetSerializer under the same names.
 *
 * Gives back the single lazily created serializer for TargetGate.
 */
@Serializable
enum class TargetGate {
    @SerialName("mouse_cursor") MouseCursor,
    @SerialName("gaze") Gaze
}
