package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The OpenShock command kinds.
 *
 * Gives back the single lazily created serializer for ShockKind.
 */
@Serializable
enum class ShockKind {
    @SerialName("shock") Shock,
    @SerialName("vibrate") Vibrate,
    @SerialName("sound") Sound,
    @SerialName("stop") Stop
}
