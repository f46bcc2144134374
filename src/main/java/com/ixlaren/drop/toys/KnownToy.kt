/*
 * One remembered toy; an entry without kinds decodes with an empty list.
 */
package com.ixlaren.drop.toys

import kotlinx.serialization.Serializable

@Serializable
data class KnownToy(
    val key: String,
    val name: String,
    val kinds: List<String> = emptyList(),
)
