/*
 * Serializable session state in which every field has a default, so decoding tolerates missing
 * keys and an empty object yields a disabled session.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Several properties are read and written under snake_case keys through SerialName, while the rest
 * keep their Kotlin names.
 */
@Serializable
data class Session(
    val enabled: Boolean = false,
    @SerialName("auto_off_at") val autoOffAt: Long? = null,

    val lock: LockPolicy? = null,

    @SerialName("external_known_end") val externalKnownEnd: Long? = null,
    
    @SerialName("external_forfeited_ids") val externalForfeitedIds: List<String> = emptyList(),
    
    @SerialName("external_disconnected_at") val externalDisconnectedAt: Long? = null,
    @SerialName("external_suspended") val externalSuspended: Boolean = false,
    
    @SerialName("lock_by") val lockBy: LockOwner? = null,
    
    val level: Int? = null,
)
