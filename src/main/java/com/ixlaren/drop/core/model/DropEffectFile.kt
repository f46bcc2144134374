/*
 * Describes an effect as a typed, named, versioned record carrying arbitrary JSON parameters.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding needs only type and name; a missing version becomes 1 and missing params an empty
 * object.
 */
@Serializable
data class DropEffectFile(
    val type: String,
    val name: String,
    val version: Int = 1,
    val params: JsonObject = JsonObject(emptyMap()),
)
