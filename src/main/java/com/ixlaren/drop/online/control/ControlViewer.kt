/*
 * Holds one viewer's control session and builds these records from a JSON array of session rows,
 * reading fields with the string and long wire helpers, so a field of the wrong JSON type counts
 * as absent.
 */
package com.ixlaren.drop.online.control

import com.ixlaren.drop.online.avatarUrl

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** One viewer holding a control session. */
data class ControlViewer(
    val viewerId: String,
    val name: String,
    val via: String,
    val controlSessionId: String,
    val expiresAt: Long,
    val avatarUrl: String?,
    val username: String?,
) {
    /**
     * Input that is not a JSON array, null included, parses to an empty list, and elements that
     * are not objects are skipped.
     */
    companion object {
        /** Rows with a missing or empty viewer_id or control_session_id are dropped, not guessed at. */
        fun parseList(element: JsonElement?): List<ControlViewer> =
            (element as? JsonArray)?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Defaults: name and via become empty, expires_at becomes 0 when missing or
                // quoted, and a blank username becomes null.
                ControlViewer(
                    viewerId = o.string("viewer_id")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null,
                    controlSessionId = o.string("control_session_id")?.takeIf { it.isNotEmpty() }
                        ?: return@mapNotNull null,
                    name = o.string("name").orEmpty(),
                    via = o.string("via").orEmpty(),
                    expiresAt = o.long("expires_at") ?: 0L,
                    avatarUrl = o.avatarUrl(),
                    username = o.string("username")?.takeIf { it.isNotBlank() },
                )
            }.orEmpty()
    }
}
