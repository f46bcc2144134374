package com.ixlaren.drop.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.core.engine.SessionBridge
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.ffi.toSession
import com.ixlaren.drop.ffi.toWireJson
import uniffi.drop_ffi.DropFfiException
import uniffi.drop_ffi.sessionLock
import com.ixlaren.drop.service.DropService
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.ixlaren.drop.ui.components.formatMinutesCompact
import com.ixlaren.drop.data.SessionRepositoryImpl

/** UI-лейер над [AppGraph]: уровни профиля, настройки и заголовок активного профиля наружу. */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    val sessionBridge: SessionBridge = AppGraph.sessionBridge
    val sessionStore: SessionRepositoryImpl = AppGraph.sessionStore

    val levels = AppGraph.profileRepository.profile
        .map { it.levels }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val settings = AppGraph.settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, Settings())

    /** Title активного профиля; "Profile", если активный профиль не найден. */
    val activeProfileTitle = combine(
        AppGraph.profileRepository.activeProfileId,
        AppGraph.profileRepository.profilesMeta,
    ) { id, list -> activeProfileName(id, list) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "Profile")

    /**
     * With no collector, emitted messages are dropped. With a slow collector, emit suspends once 8
     * messages are waiting.
     */
    internal val _snackbars = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val snackbars: SharedFlow<String> = _snackbars

    val resumeConsent = ResumeConsent()

    /**
     * Ручной выбор уровня из списка Levels. Под активным Lock смена разрешена только по правилу
     * lockLevelSwitch профиля, иначе — снэкбар.
     */
    fun selectLevel(targetIndex: Int) {
        // Reads the service state once at launch, so the delta below is computed against the level
        // seen at this moment.
        viewModelScope.launch {
            val svc = DropService.state.value
            val current = svc.currentLevel
            // Selecting the current level sends nothing, because a zero delta would be a no-op.
            if (targetIndex == current) return@launch
            val now = System.currentTimeMillis()
            val signed = svc.session
            // The lock applies only to an enabled session, checked against the current wall-clock
            // time.
            val locked = signed.enabled && sessionBridge.isLocked(signed, now)
            if (locked) {
                val profile = AppGraph.profileRepository.current()
                val deepenOnly = profile.lockLevelSwitch == "deepen_only" &&
                    targetIndex > current
                // If the current index is outside the list, it counts as having no exclusive rule.
                val exclusive = profile.levels.getOrNull(current)
                    ?.rules.orEmpty().any { it.enabled && it.exclusive }
                val free = profile.lockLevelSwitch == "free_control"
                // Under lock, a switch passes only with "free_control", or with "deepen_only"
                // toward a higher index when the current level has no enabled exclusive rule. For
                // example, going from 1 to 3 with no such rule passes.
                if (!free && (!deepenOnly || exclusive)) {
                    _snackbars.emit("Locked · the level can't be changed")
                    return@launch
                }
            }
            val application = getApplication<Application>()
            // Sends a relative delta, not an index. For example, going from 2 to 0 sends -2.
            application.startService(
                Intent(application, DropService::class.java)
                    .setAction("com.ixlaren.drop.action.LEVEL_DELTA")
                    .putExtra("level_delta", targetIndex - current),
            )
        }
    }

    /** Shows the view model's messages in [host]; never returns. */
    suspend fun sync(host: SnackbarHostState) {
        snackbars.collect { host.showSnackbar(it) }
    }

    /** Power on with the screen capture grant. */
    fun startCapture(resultCode: Int, data: Intent) = DropService.start(getApplication(), resultCode, data)

    /** Power on without capture: the engine runs on manual and timed rules only. */
    fun startWithoutCapture() = DropService.start(getApplication())

    fun stop(@Suppress("UNUSED_PARAMETER") context: Context) {
        viewModelScope.launch { stopServiceAndWatchLock(this@MainViewModel) }
    }

    /** Brought back to the front while the engine runs without capture: offer capture again. */
    fun onForeground(visible: Boolean, serverTick: Boolean, askCapture: () -> Unit) =
        syncResumeConsent(this, serverTick, askCapture, androidx.compose.runtime.mutableStateOf(visible))

    fun signOut() = AppGraph.accountManager.signOut()

    /** Forfeits the Chaster lock: adds the forfeit time to every held lock; a refusal shows in a snackbar. */
    fun forfeit() {
        viewModelScope.launch { AppGraph.chaster.runForfeit()?.let { _snackbars.emit(it) } }
    }

    /**
     * Locks the running session for [minutes] ([mode] "time"), or until auto-off ("auto_off").
     * The engine refuses a lock on a session that is off, already locked or would end in the past.
     */
    fun startLock(minutes: Int, mode: String) {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val policy = if (mode == "auto_off") LockPolicy.UntilAutoOff else LockPolicy.UntilTime(now + minutes * 60_000L)
            val json = DropJson.encodeToString(LockPolicy.serializer(), policy)
            try {
                val locked = sessionStore.update { sessionLock(it.toWireJson(), json, now.toULong()).toSession() }
                DropService._state.value = DropService.state.value.copy(session = locked)
            } catch (e: DropFfiException) {
                _snackbars.emit("Can't lock · turn the session on first")
            }
        }
    }

    fun setLevel(level: Int) = selectLevel(level)
}

/** Stop the capture service and, if the session is still locked, snackbar the
 *  remaining lock time. */
internal suspend fun stopServiceAndWatchLock(vm: MainViewModel) {
    val ctx = vm.getApplication<android.app.Application>()
    ctx.startService(
        Intent(ctx, DropService::class.java)
            .setAction("com.ixlaren.drop.action.STOP"),
    )
    // startService only queues the STOP intent, so the delay gives the service time to act before
    // its state is read.
    delay(600)
    val st = DropService.state.value
    val now = System.currentTimeMillis()
    if (st.session.enabled &&
        vm.sessionBridge.isLocked(st.session, now)
    ) {
        // Relock time per policy: the session's auto-off time, a fixed time, or the external
        // lock's fallback; no policy leaves it unknown.
        val relockAt: Long? = when (val l = st.session.lock) {
            is LockPolicy.UntilAutoOff -> st.session.autoOffAt
            is LockPolicy.UntilTime -> l.unixMs
            is LockPolicy.UntilExternal -> l.fallbackUnixMs
            null -> null
        }
        val msg = buildString {
            append("Locked · ")
            // For example, relockAt = now + 90 000 passes 90 000 ms to formatMinutesCompact; an
            // unknown relock time shows "?".
            append(if (relockAt != null) formatMinutesCompact(relockAt - now) else "?")
            append(" remaining")
        }
        vm._snackbars.emit(msg)
    }
}
