package com.ixlaren.drop.online.control

/** The control viewers and, when set, the time control is paused until. */
data class ControlViewers(
    val viewers: List<ControlViewer> = emptyList(),
    val pausedUntil: Long? = null,
)
