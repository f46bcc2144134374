package com.ixlaren.drop.core.model

import kotlinx.serialization.Serializable

/**
 * A filter rule. The phrase is stored as flat JSON and the mode-specific fields are only
 * written for the mode that needs them.
 */
@Serializable(with = PhraseSerializer::class)
data class Phrase(
    val pattern: String,
    val mode: MatchModeKind,
    /** Fuzzy similarity threshold; null for the other modes. */
    val threshold: Float?,
    /** Word-length floor. */
    val minLen: Int? = null,
    val caseSensitive: Boolean = false,
    val wholeWord: Boolean = false,
) {
    /**
     * Builds a Fuzzy phrase at 0.8, the same threshold the serializer fills in when a fuzzy phrase
     * has none.
     */
    companion object {
        /** Fuzzy phrase with the default 80% similarity threshold. */
        fun fuzzy(pattern: String): Phrase = Phrase(pattern, MatchModeKind.Fuzzy, threshold = 0.8f)
    }
}
