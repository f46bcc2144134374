package com.ixlaren.drop.data

import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.Session

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ResetInstallation(
    private val filesDir: File,
    private val settings: SettingsRepositoryImpl,
    private val sessions: SessionRepositoryImpl,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /** Whether a reset may run now; the UI picks its message by position. */
    enum class Gate { Ready, PowerOn, Locked }

    /** A running lock wins over power-on; only a free, switched-off session may reset. */
    fun gate(session: Session, now: Long): Gate {
        val locked = when (val lock = session.lock) {
            null -> false
            // An expiry in the past counts as unlocked.
            is LockPolicy.UntilTime -> lock.unixMs > now
            else -> true
        }
        return when {
            locked -> Gate.Locked
            session.enabled -> Gate.PowerOn
            else -> Gate.Ready
        }
    }

    suspend fun run(): Result<Unit> = runCatching {
        val gate = gate(sessions.current(), System.currentTimeMillis())
        check(gate == Gate.Ready) { "Reset refused: $gate" }
        // Blocking deletion runs on the dispatcher (IO by default); settings are updated only
        // after it returns.
        withContext(dispatcher) {
            filesDir.deleteRecursively()
        }
        settings.update { it.copy(onboardingDone = false) }
    }
}
