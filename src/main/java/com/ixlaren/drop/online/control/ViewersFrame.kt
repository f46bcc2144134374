package com.ixlaren.drop.online.control

/** A viewers frame: count plus the viewer list. */
data class ViewersFrame(
    val watchId: String?,
    val count: Int,
    val viewers: List<ControlViewer>,
    val pausedUntil: Long?,
    val toyWatchers: Int,
)
