/*
 * Describes when a lock ends: at auto-off, at a fixed Unix-millisecond time, or externally with an
 * optional fallback time. JSON goes through LockPolicySerializer.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.Serializable

/**
 * Wire shapes:
 *   `until_auto_off` | `{ "until_time": { "unix_ms": ... } }` |
 *   `{ "until_external": { "fallback_unix_ms": ... } }`
 */
@Serializable(with = LockPolicySerializer::class)
sealed interface LockPolicy {
    data object UntilAutoOff : LockPolicy

    data class UntilTime(val unixMs: Long) : LockPolicy

    data class UntilExternal(val fallbackUnixMs: Long?) : LockPolicy
}
