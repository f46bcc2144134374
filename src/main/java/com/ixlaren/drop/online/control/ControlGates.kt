package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Shared helpers of the command gates: refusal bodies and parameter checks. */
object ControlGates {
    /** A run of whitespace, Unicode separators included. */
    val WHITESPACE = Regex("[\\s\\p{Z}]+")

    /** A gate refusal: its status and the code + message body. */
    fun refusal(status: Int, code: String): Pair<Int, JsonObject> {
        // Codes without a listed message fall back to the generic "refused".
        val message = when (code) {
            "control_unready" -> "the control settings haven't been read yet"
            "control_disabled" -> "control is off or paused for this audience"
            "images_off" -> "popup images are off for this audience"
            else -> "refused"
        }
        return status to err(code, message)
    }

    /** A bad-request refusal: 400 naming the missing field. */
    fun badRequest(field: String): Pair<Int, JsonObject> =
        400 to err("bad_request", "missing $field")

    /**
     * Seconds in, milliseconds out; def is the ceiling in seconds and must be at least 1 for
     * coerceIn. Absent, non-integer or negative gives null, 0 becomes 1, and 90 with def 60 gives
     * 60000.
     */
    fun durationMs(params: JsonObject, def: Long): Long? {
        val el = params["duration_secs"] as? JsonPrimitive ?: return null
        // Refuses quoted numbers such as "30", which longOrNull would otherwise accept.
        if (el.isString) return null
        val s = el.longOrNull?.takeIf { it >= 0 } ?: return null
        return s.coerceIn(1L, def) * 1000
    }

    /** An id: ≤128 codepoints, no control characters; null when rejected. */
    fun domId(s: String?): String? =
        if (s == null || s.isEmpty() || s.codePointCount(0, s.length) > 128) null
        else if ((0 until s.length).any { s[it].isISOControl() }) null
        else s

    fun err(code: String, message: String): JsonObject = buildJsonObject {
        put("error", code); put("message", message)
    }
}
