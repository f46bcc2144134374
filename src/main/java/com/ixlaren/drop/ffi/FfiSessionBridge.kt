package com.ixlaren.drop.ffi

import com.ixlaren.drop.core.engine.SessionBridge
import com.ixlaren.drop.core.model.Session
import uniffi.drop_ffi.sessionIsLocked
import uniffi.drop_ffi.sessionTrySetEnabled

/**
 * The live [SessionBridge], backed by the uniffi library. The session crosses as canonical JSON;
 * the lock verdict comes back from the Rust engine.
 */
class FfiSessionBridge : SessionBridge {
    /**
     * The caller supplies the time, so no clock is read on this side. toULong keeps the bits, so a
     * negative nowMs such as -1 arrives as 18446744073709551615, not as zero. The session is
     * encoded to JSON afresh on every call.
     */
    override fun isLocked(
        session: Session,
        nowMs: Long,
    ): Boolean = sessionIsLocked(session.toWireJson(), nowMs.toULong())

    override fun stop(
        session: Session,
        nowMs: Long,
    ): Session = sessionTrySetEnabled(session.toWireJson(), false, nowMs.toULong()).toSession()
}
