package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Wire shape is the `kind` discriminator plus the variant's fields flattened
 * alongside it, so `dom` carries `viewer_id` and `name` as siblings of `kind`,
 * not a nested payload.
 */
@Serializable
@JsonClassDiscriminator("kind")
sealed interface LockOwner {
    /**
     * Encodes flat, e.g. {"kind":"dom","viewer_id":"v1","name":"n"}.
     */
    @Serializable
    @SerialName("dom")
    data class Dom(
        @SerialName("viewer_id") val viewerId: String,
        val name: String,
    ) : LockOwner

    /**
     * Object variants encode as a bare {"kind": ...} with no other fields.
     */
    @Serializable
    @SerialName("chaster")
    data object Chaster : LockOwner

    @Serializable
    @SerialName("sub")
    data object Sub : LockOwner
}
