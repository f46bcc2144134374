package com.ixlaren.drop.ui.market

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.service.DropService

/**
 * A lock takes precedence over running effects. Null means the change is allowed.
 */
fun profileChangeRefusalNow(action: String): String? {
    val s = DropService.state.value; val locked = AppGraph.sessionBridge.isLocked(s.session, System.currentTimeMillis()); val live = s.running || s.session.enabled
    return when { locked -> "locked: you can't $action profiles until it releases"; live -> "turn effects off to $action profiles"; else -> null }
}
