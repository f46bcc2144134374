package uniffi.drop_ffi

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * The session_* functions on the session's canonical JSON (keys `enabled`, `auto_off_at`, `lock`,
 * `lock_by`, `external_known_end`, `level`; times in unix ms). A lock is one of `"until_auto_off"`,
 * `{"until_time":{"unix_ms":..}}` or `{"until_external":{"fallback_unix_ms":..}}`. While a lock
 * holds, the session cannot be turned off; tick ends auto-off and expired locks.
 */
internal object SessionRules {
    private fun parse(json: String): JsonObject = try {
        Json.parseToJsonElement(json).jsonObject
    } catch (e: Exception) {
        throw DropFfiException.InvalidJson(e.message ?: "session is not a JSON object")
    }

    private fun JsonElement?.long(key: String) = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.longOrNull
    private fun JsonObject.enabled() = (this["enabled"] as? JsonPrimitive)?.booleanOrNull ?: false
    private fun JsonObject.set(key: String, value: Long?) = JsonObject(if (value == null) this - key else this + (key to JsonPrimitive(value)))
    private fun JsonObject.set(key: String, value: Boolean) = JsonObject(this + (key to JsonPrimitive(value)))
    private fun JsonObject.unlocked() = JsonObject(this - "lock" - "lock_by")

    /** When the lock ends: its time, the external end (else its fallback); null for auto-off or an open end. */
    private fun lockEnd(s: JsonObject): Long? = when (val lock = s["lock"]) {
        is JsonObject -> lock["until_time"].long("unix_ms") ?: lock["until_external"]?.let { s.long("external_known_end") ?: it.long("fallback_unix_ms") }
        else -> null
    }

    private fun locked(s: JsonObject, now: Long): Boolean = when (val lock = s["lock"]) {
        is JsonPrimitive -> lock.isString && lock.content == "until_auto_off" && s.enabled() && (s.long("auto_off_at")?.let { now < it } ?: true)
        is JsonObject -> lockEnd(s)?.let { now < it } ?: ("until_external" in lock)
        else -> false
    }

    fun isLocked(json: String, now: ULong) = locked(parse(json), now.toLong())

    fun enable(json: String, now: Long, autoOffMs: ULong): String =
        parse(json).set("enabled", true).set("auto_off_at", if (autoOffMs > 0uL) now + autoOffMs.toLong() else null).toString()

    fun trySetEnabled(json: String, requested: Boolean, now: ULong): String {
        val s = parse(json)
        if (requested) return s.set("enabled", true).toString()
        if (locked(s, now.toLong())) throw DropFfiException.Locked(lockEnd(s)?.toULong())
        return s.set("enabled", false).set("auto_off_at", null).unlocked().toString()
    }

    fun lock(json: String, policyJson: String, now: ULong): String {
        val s = parse(json)
        // A refused lock is an Internal error: the caller keeps the session as it was.
        if (locked(s, now.toLong())) throw DropFfiException.Internal("the session is already locked")
        if (!s.enabled()) throw DropFfiException.Internal("a session that is off cannot be locked")
        val policy = try { Json.parseToJsonElement(policyJson) } catch (e: Exception) { throw DropFfiException.InvalidJson(e.message ?: "bad lock") }
        val locked = JsonObject(s + ("lock" to policy))
        if (lockEnd(locked)?.let { it <= now.toLong() } == true) throw DropFfiException.Internal("the lock would end in the past")
        return locked.toString()
    }

    fun tick(json: String, now: ULong): SessionTickResult {
        var s = parse(json)
        val lockExpired = s["lock"] != null && !locked(s, now.toLong())
        if (lockExpired) s = s.unlocked()
        val autoOff = s.enabled() && s.long("auto_off_at")?.let { now.toLong() >= it } == true
        if (autoOff) s = s.set("enabled", false).set("auto_off_at", null).unlocked()
        return SessionTickResult(s.toString(), autoOff, lockExpired)
    }

    fun noteLevel(json: String, level: UInt) = parse(json).set("level", level.toLong()).toString()

    /** The level noted last, while the session is still on. */
    fun levelToRestore(json: String, now: ULong): UInt? = parse(json).let { s ->
        if (s.enabled() && s.long("auto_off_at")?.let { now.toLong() >= it } != true) s.long("level")?.toUInt() else null
    }
}
