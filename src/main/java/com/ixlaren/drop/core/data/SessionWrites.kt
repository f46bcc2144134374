package com.ixlaren.drop.core.data

import com.ixlaren.drop.core.engine.SessionBridge
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.data.JsonFileStore
import com.ixlaren.drop.ffi.toSession
import com.ixlaren.drop.ffi.toWireJson
import com.ixlaren.drop.data.SessionRepositoryImpl
import uniffi.drop_ffi.DropFfiException
import uniffi.drop_ffi.sessionLock

/** Locks the stored session through the engine. Returns the locked session, or
 *  null when the engine rejected the lock; the stored session is then left
 *  unchanged. */
suspend fun SessionRepositoryImpl.tryLock(bridge: SessionBridge, policy: LockPolicy, now: Long): Session? {
    var locked: Session? = null
    fileStore.update { session ->
        try {
            // A negative now would wrap to a very large unsigned value here.
            val state = sessionLock(session.toWireJson(), DropJson.encodeToString(LockPolicy.serializer(), policy), now.toULong()).toSession()
            // Captured from inside the lambda, because the lambda's own result is the value
            // written back.
            locked = state
            state
        } catch (e: DropFfiException.Internal) {
            // Rejected by the engine: keep the session as-is; the caller sees the null return.
            session
        }
    }
    // Null when the engine threw Internal, since locked is set only on success.
    return locked
}

/** Stops the stored session through the engine and returns the stopped
 *  session. */
suspend fun SessionRepositoryImpl.tryStop(bridge: SessionBridge, now: Long): Session {
    var stopped: Session? = null
    fileStore.update { session ->
        val state = bridge.stop(session, now)
        stopped = state
        state
    }
    // Throws IllegalStateException if update never ran the lambda.
    return checkNotNull(stopped)
}
