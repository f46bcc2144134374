/*
 * Plain record of one running effect's id, name and timing.
 */
package com.ixlaren.drop.overlay

/**
 * Being a data class, equality compares all four fields.
 */
data class LiveOverlayInstance(
    val inst: Long,
    val effectName: String,
    val startedMs: Long,
    val endsAtMs: Long?,
)
