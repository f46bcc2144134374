package com.ixlaren.drop.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serialized record of the active profile's id; a missing field reads as an empty id.
@Serializable @SerialName("com.ixlaren.drop.data.ProfileRepositoryImpl.ActivePointer")
internal data class ProfileActivePointer(
    @SerialName("active_profile") val activeProfile: String = "",
)
