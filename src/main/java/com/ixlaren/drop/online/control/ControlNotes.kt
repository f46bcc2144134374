package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonObject

/**
 * Records control actions to [sink], stamped with the time from [unixMs].
 */
class ControlNotes(
    val sink: ControlRepository,
    val unixMs: () -> Number,
) {
    var creatorFireLast: Pair<String, Boolean>? = null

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
