package com.ixlaren.drop.ui.friends

/** One recently-fired row. */
data class FiredEntry(
    val ruleId: String,
    /** Rule label, when known. */
    val name: String?,
    /** Who fired, when known. */
    val who: String?,
    /** Relative time label. */
    val ago: String,
)
