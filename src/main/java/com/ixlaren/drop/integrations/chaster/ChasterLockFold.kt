package com.ixlaren.drop.integrations.chaster

import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.Session

/** Folds the result of polling an external Chaster lock into a session. */
object ChasterLockFold {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private const val DISCONNECT_TTL_MS = 86_400_000L

    /** What one poll established about an external lock. */
    sealed interface Authority {
        data class Answered(val locked: Boolean, val endsAtMs: Long?) : Authority
        data object Gone : Authority
        data object Unreachable : Authority
    }

    /** Identifies a poll by its generation and the lock it was made for. */
    data class PollStamp(val gen: Long, val lockId: String)

    /**
     * Applies [authority] to [session]. [nowMs] is recorded as the disconnection
     * time when the lock is gone and no disconnection was recorded yet.
     */
    fun fold(session: Session, authority: Authority, nowMs: Long): Session {
        val disconnectedAt = session.externalDisconnectedAt
        val knownEnd = session.externalKnownEnd
        val anchored = session.lock is LockPolicy.UntilExternal

        return when (authority) {
            is Authority.Answered -> {
                when {
                    // Locked but suspended while not anchored: nothing changes.
                    authority.locked && session.externalSuspended && !anchored ->
                        session
                    authority.locked ->
                        session.copy(
                            lock = LockPolicy.UntilExternal(fallbackUnixMs = null),
                            externalKnownEnd = authority.endsAtMs,
                            externalDisconnectedAt = null,
                        )
                    // Unlocked on Chaster's side: release the anchor.
                    anchored ->
                        session.copy(lock = null, externalKnownEnd = null, externalDisconnectedAt = null)
                    else ->
                        session
                }
            }

            // Keep the anchor, but cap its end a day after the recorded disconnection.
            Authority.Unreachable ->
                if (anchored) {
                    // Unreachable never records a disconnection, so a cap exists only if an
                    // earlier Gone set one.
                    val cap = disconnectedAt?.plus(DISCONNECT_TTL_MS)
                    // With knownEnd 5_000 and a disconnection at 1_000, the end stays 5_000; with
                    // knownEnd null, it becomes 86_401_000.
                    val newEnd = knownEnd?.let { if (cap != null) minOf(it, cap) else it } ?: cap
                    session.copy(lock = LockPolicy.UntilExternal(fallbackUnixMs = newEnd))
                } else {
                    session
                }

            // The lock is gone: record the disconnection and cap the end a day after it.
            Authority.Gone ->
                if (anchored) {
                    // The first recorded disconnection is kept, so repeated Gone polls never push
                    // the cap later.
                    val at = disconnectedAt ?: nowMs
                    val cap = at + DISCONNECT_TTL_MS
                    // With no known end and a disconnection at 1_000, the end becomes 86_401_000.
                    val newEnd = knownEnd?.let { minOf(it, cap) } ?: cap
                    session.copy(
                        lock = LockPolicy.UntilExternal(fallbackUnixMs = newEnd),
                        externalDisconnectedAt = at,
                    )
                } else {
                    session
                }
        // Without an external lock, a recorded disconnection no longer applies.
        }.let { folded ->
            if (folded.lock !is LockPolicy.UntilExternal && folded.externalDisconnectedAt != null) {
                folded.copy(externalDisconnectedAt = null)
            } else {
                folded
            }
        }
    }
}

/** The Chaster link was dropped: the lock it anchored no longer holds. */
fun Session.chasterUnlocked(nowMs: Long): Session =
    ChasterLockFold.fold(this, ChasterLockFold.Authority.Answered(locked = false, endsAtMs = null), nowMs)

/** Forgets the locks a forfeit paid off. */
fun Session.clearChasterExtension(): Session = copy(externalForfeitedIds = emptyList())
