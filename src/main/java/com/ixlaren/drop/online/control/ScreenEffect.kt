package com.ixlaren.drop.online.control

/** An effect instance as tracked while it runs. */
data class ScreenEffect(
    val inst: Long,
    val effectId: String,
    val type: String,
    val startedMs: Long,
    /** epoch-ms the effect auto-ends, or null if it runs until stopped. */
    val endsMs: Long?,
)
