package com.ixlaren.drop.market

/**
 * Lists are kept by reference. Changing them afterwards changes equals, hashCode and toString
 * results.
 */
// Hash order is added, renamed, skipped, then mirrors, the same fields that equals checks.
data class SequenceMergeOutcome(
    val added: ArrayList<String>,
    val renamed: ArrayList<Pair<String, String>>,
    val skipped: ArrayList<String>,
    val mirrors: Int,
)
