package com.ixlaren.drop.ui.shell

/** How long ago [atMs] was: "just now", "5m ago", "3h ago", "2d ago". */
internal fun relativeTime(atMs: Long, nowMs: Long = System.currentTimeMillis()): String {
    val s = (nowMs - atMs).coerceAtLeast(0) / 1000
    return when {
        s < 60 -> "just now"
        s < 3_600 -> "${s / 60}m ago"
        s < 86_400 -> "${s / 3_600}h ago"
        else -> "${s / 86_400}d ago"
    }
}
