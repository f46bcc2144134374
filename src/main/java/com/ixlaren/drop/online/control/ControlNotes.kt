package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonObject

/**
 * Records control actions to [sink], stamped with the time from [unixMs].
 */
class ControlNotes(
    val sink: ControlRepository,
    val unixMs: () -> Number,
) {
    var creatorFireLast: Pair<String, Long>? = null

    /**
     * The timestamp is read from unixMs at call time and truncated to Long. The session id goes to
     * the sink beside the entry, not inside it.
     */
    fun act(kind: String, owner: ControlOwner, detail: String) {
        sink.record(
            ControlLogEntry(
                ts = unixMs().toLong(),
                kind = kind,
                via = owner.via,
                name = owner.name,
                detail = detail,
                viewerId = owner.viewerId,
            ),
            owner.controlSessionId,
        )
    }

    companion object {
        /** A source's name, falling back to its email, then its user id, else empty. */
        fun sourceName(obj: JsonObject): String {
            val src = obj["source"] as? JsonObject ?: return ""
            return src.string("name") ?: src.string("email") ?: src.string("user_id") ?: ""
        }
    }
}

/** Logs a creator "fire" event, skipping repeats with the same [display] within 60 s. */
fun ControlNotes.recordCreatorFire(creatorId: String, display: String, creator: String) {
    // Holds the lock so reading and updating creatorFireLast cannot interleave across threads.
    synchronized(this) {
        val now = this.unixMs().toLong()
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
