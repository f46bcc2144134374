package com.ixlaren.drop

import com.ixlaren.drop.online.PuppyClickerLink
import com.ixlaren.drop.online.RemoteResponder
import com.ixlaren.drop.online.control.ControlLogEntry
import com.ixlaren.drop.online.control.ControlNotes
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

fun PuppyClickerLink.click(shareId: String, sessionId: String, seq: Long) {
    // The flag is cleared before refreshing, so only the first click after it is set triggers a
    // refresh.
    if (this.refreshOnClick) {
        this.refreshOnClick = false
        this.refreshLink()
    }
    // A rejected click id starts no coroutine.
    if (this.acceptClickId(shareId)) {
        this.scope.launch { this@click.clickLinkCoroutine(shareId, sessionId, seq) }
    }
}

suspend fun RemoteResponder.respondTo(clickId: String, sessionId: JsonObject) =
    this.respond(clickId, sessionId)

/** Logs a creator "fire" event, skipping repeats with the same [display] within 60 s. */
fun ControlNotes.recordCreatorFire(creatorId: String, display: String, creator: String) {
    // Holds the lock so reading and updating creatorFireLast cannot interleave across threads.
    synchronized(this) {
        val now = this.unixMs()
        val (prevCreator, prevTs) = this.creatorFireLast ?: Pair(null as String?, 0L)
        // Repeats are matched on display, not creatorId; with the last fire logged at 0 ms, one at
        // 59_999 ms is dropped and one at 60_000 ms is logged.
        if (prevCreator == display && now - prevTs < 60_000L) return
        this.creatorFireLast = Pair(display, now)
        this.sink.record(
            ControlLogEntry(
                now,
                "fire",
                "creator",
                creatorId,
                creator,
            ),
        )
    }
}
