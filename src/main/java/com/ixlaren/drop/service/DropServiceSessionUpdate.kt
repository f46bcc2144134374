package com.ixlaren.drop.service

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.data.StopAttempt
import com.ixlaren.drop.core.engine.EngineRuntime
import com.ixlaren.drop.core.engine.SessionBridge
import com.ixlaren.drop.core.engine.SessionChange
import com.ixlaren.drop.core.engine.SessionDenied
import com.ixlaren.drop.core.engine.SessionLockedException
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.ffi.toSession
import com.ixlaren.drop.ffi.toWireJson
import com.ixlaren.drop.integrations.ChasterClient
import com.ixlaren.drop.integrations.chaster.ChasterLockFold
import com.ixlaren.drop.integrations.chaster.clearChasterExtension
import kotlin.jvm.internal.Ref
import uniffi.drop_ffi.DropFfiException
import uniffi.drop_ffi.sessionNoteLevel
import uniffi.drop_ffi.sessionTick
import uniffi.drop_ffi.sessionTrySetEnabled

/**
 * One session transform per constructor: 0 ticks and notes the level, 1 tries to disable, 2 folds
 * in Chaster lock state.
 */
internal class DropServiceSessionUpdate : (Session) -> Session {
    private val extra: Any
    private val holder: Any
    private val nowMs: Long
    private val classId: Int

    constructor(nowMs: Long, ref: Ref.ObjectRef<*>, runtime: EngineRuntime) {
        classId = 0
        this.nowMs = nowMs
        extra = ref
        holder = runtime
    }

    constructor(bridge: SessionBridge, nowMs: Long, ref: Ref.ObjectRef<*>) {
        classId = 1
        this.nowMs = nowMs
        extra = ref
        holder = bridge
    }

    constructor(client: ChasterClient, settings: SettingsRepository.Settings, nowMs: Long) {
        classId = 2
        this.nowMs = nowMs
        extra = client
        holder = settings
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(session: Session): Session = when (classId) {0 -> {
        val runtime = holder as EngineRuntime
        val ref = extra as Ref.ObjectRef<Any?>
        // Fails fast while the session bridge is not initialized yet.
        AppGraph.sessionBridge
        val result = sessionTick(session.toWireJson(), nowMs.toULong())
        // Passes the changes fired by this tick back through the ref; the list is empty when
        // neither flag is set.
        ref.element = buildList {
            if (result.autoOffFired) add(SessionChange.AutoOffFired)
            if (result.lockExpired) add(SessionChange.LockExpired)
        }
        val ticked = result.sessionJson.toSession()
        AppGraph.sessionBridge
        // A negative level is recorded as 0.
        val level = runtime.currentLevel.value
        sessionNoteLevel(ticked.toWireJson(), level.coerceAtLeast(0).toUInt()).toSession()
    }

        1 -> {
        val ref = extra as Ref.ObjectRef<Any?>
        val outcome: Result<Session> = try {
            val disabled = sessionTrySetEnabled(session.toWireJson(), false, nowMs.toULong()).toSession()
            Result.success(disabled)
        } catch (e: DropFfiException.Locked) {
            // A lock with an end time is denied until that time; without one, it is denied until
            // auto-off.
            Result.failure(SessionLockedException(e.untilUnixMs?.let { SessionDenied.LockedUntilTime(it.toLong()) } ?: SessionDenied.LockedUntilAutoOff.INSTANCE))
        }
        // The caller always gets the original session with the outcome; when locked, the session
        // is returned unchanged.
        ref.element = StopAttempt(session, outcome.map { })
        outcome.getOrDefault(session)
    }
        else -> {
        val settings = holder as SettingsRepository.Settings
        val client = extra as ChasterClient
        // Uses the client's most recent preferences, falling back to the passed settings when none
        // have arrived.
        val latestPrefs = client.latestPrefs.value ?: settings
        val state = client.state.value
        val stamp = client.currentStamp(settings)
        // Chaster only answers for the lock when syncing is on, the lock still exists and the last poll matches the current settings.
        val authority = if (latestPrefs.chasterSyncLock && !state.needsSignIn) {
            if (state.stamp == stamp) ChasterLockFold.Authority.Answered(state.holding, state.endsAtMs)
            else ChasterLockFold.Authority.Unreachable
        } else ChasterLockFold.Authority.Gone
        val folded = ChasterLockFold.fold(session, authority, nowMs)
        // With syncing off, Chaster entries are dropped from the folded session.
        if (latestPrefs.chasterSyncLock) folded else folded.clearChasterExtension()
    }
    }
}
