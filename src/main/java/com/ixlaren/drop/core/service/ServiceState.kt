/*
 * Holds one immutable snapshot of the service: its running and capturing flags, the session, the
 * current level and the screen size.
 */
package com.ixlaren.drop.core.service

import com.ixlaren.drop.core.model.Session

/** Snapshot of the service's state. */
data class ServiceState(
    val running: Boolean,
    val capturing: Boolean,
    val session: Session,
    val currentLevel: Int,
    val screenWidth: Int,
    val screenHeight: Int,
) {
    /**
     * The no-argument form gives the idle starting state: not running or capturing, a default
     * Session, and the level and screen size all zero.
     */
    constructor() : this(
        running = false,
        capturing = false,
        session = Session(),
        currentLevel = 0,
        screenWidth = 0,
        screenHeight = 0,
    )
}
