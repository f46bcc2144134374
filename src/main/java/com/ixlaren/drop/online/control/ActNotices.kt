package com.ixlaren.drop.online.control

/** Dedupe state of the action notices: link keys already announced, PuppyClicker viewers by time. */
class ActNotices {
    val seenIds = HashSet<String>()
    val viewerSeen = HashMap<String, Long>()

    companion object {
        /** A PuppyClicker viewer raises a new notice once its earlier one is this old. */
        const val WINDOW_MS = 60 * 60_000L
    }
}
