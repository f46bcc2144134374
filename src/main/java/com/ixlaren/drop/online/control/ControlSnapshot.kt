package com.ixlaren.drop.online.control

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.setRef
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal object ControlSnapshot {
    /** Whether the manual effects (no [level]) or the rules of the given level contain [ruleId]. */
    fun hasRule(profile: Profile, level: Int?, ruleId: String): Boolean {
        // A level index outside the list yields an empty rule list, so the answer is false rather
        // than an exception.
        val rules = if (level == null) profile.manualEffects
        else profile.levels.getOrNull(level)?.rules ?: emptyList()
        return rules.any { it.id == ruleId }
    }

    /** Reads the call source from the `source` object of [params]; never null.
     * A control source without viewer_id or control_session_id is Other. */
    fun parse(params: JsonObject): CallSource {
        val s = params["source"] as? JsonObject ?: return CallSource.Other
        val viewerId = string("viewer_id", s)
        val sessionId = string("control_session_id", s)
        // Name falls back from name to email to user_id, then to an empty string.
        val name = string("name", s)
            ?: string("email", s)
            ?: string("user_id", s)
            ?: ""
        // A friend source missing either id stays Friend with a null owner, whereas a control
        // source missing either id becomes Other.
        return when (string("kind", s)) {
            "api" -> CallSource.Api
            "friend" -> CallSource.Friend(
                if (viewerId != null && sessionId != null)
                    ControlOwner(viewerId, name, sessionId, "friend")
                else null
            )
            "control" -> {
                if (viewerId == null || sessionId == null) return CallSource.Other
                // via defaults to "link" when absent.
                val owner = ControlOwner(
                    viewerId, name, sessionId,
                    string("via", s) ?: "link",
                )
                // dom counts only a JSON boolean literal; the string "true" gives false.
                CallSource.Control(
                    owner,
                    audience = string("audience", s) ?: "",
                    dom = (s["dom"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false,
                )
            }
            else -> CallSource.Other
        }
    }

    /** Whether any step in [operations] sets [reference]. */
    fun referrersUses(reference: String?, operations: List<DoStep>): Boolean =
        operations.any { it.setRef == reference }
}
