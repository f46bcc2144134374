package com.ixlaren.drop.online.control

/** What a running instance can show. */
data class RunningRow(
    val inst: String,
    val fx: String?,
    val name: String,
    val by: ControlOwner?,
    val started: Long,
    /** epoch-ms it auto-ends, or null if it runs until stopped. */
    val ends: Long?,
)
