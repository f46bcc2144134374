package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a phrase is matched against read text.
 *
 * Gives back the single lazily created serializer for MatchModeKind.
 */
@Serializable
enum class MatchModeKind {
    @SerialName("exact") Exact,
    @SerialName("contains") Contains,
    @SerialName("fuzzy") Fuzzy,
    @SerialName("word_length") WordLength
}
