package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which level changes fire a level-entered trigger: any, only going up, only going down.
 *
 * Gives back the single lazily created serializer for LevelEntry.
 */
@Serializable
enum class LevelEntry {
    @SerialName("always") Always,
    @SerialName("upgrade") Upgrade,
    @SerialName("downgrade") Downgrade
}
