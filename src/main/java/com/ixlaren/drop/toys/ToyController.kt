package com.ixlaren.drop.toys

import android.os.SystemClock
import android.util.Log
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.model.ButtplugEndAction
import com.ixlaren.drop.core.model.ShockKind
import com.ixlaren.drop.data.SettingsRepositoryImpl
import com.ixlaren.drop.integrations.OpenShockClient
import com.ixlaren.drop.integrations.OutputIntegration
import com.ixlaren.drop.integrations.ShockOutcome
import com.ixlaren.drop.online.RemoteClient
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import uniffi.drop_ffi.FfiButtplugEndAction
import uniffi.drop_ffi.FfiMover
import uniffi.drop_ffi.FfiMoverSource

/**
 * Owns the toy engine (the ffi ToyHub), polls it for state, forwards
 * buttplug engine actions to it, and fires OpenShock shocks.
 */
class ToyController(
    private val settings: SettingsRepository,
    private val openShock: OpenShockClient?,
) : OutputIntegration {

    /**
     * SupervisorJob keeps a failing child, such as a settings write, from cancelling the poll.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Builds the engine for a given config. */
    private val engineFactory: (ToyEngineConfig) -> FfiToyEngine = { FfiToyEngine(it) }

    /** Wall-clock time, used for stop locks. */
    val unixMs: () -> Long = System::currentTimeMillis

    /** Monotonic clock for hold lifetimes and poll pacing. */
    private val monoMs: () -> Long = SystemClock::elapsedRealtime

    override val id: String = "buttplug"
    override val ownedDoVerbs: Set<String> = setOf("buttplug")
    override fun isEnabled(s: SettingsRepository.Settings): Boolean =
        s.intifaceEnabled || s.toysKnown.isNotBlank()

    @Volatile private var armed = false

    /** Guards [engine], [engineConfig] and [pollJob]. */
    internal val lock = Any()
    var engine: FfiToyEngine? = null
    internal var engineConfig: ToyEngineConfig? = null
    private var pollJob: Job? = null

    /** Timestamps for the unwatched and others-offline stops, and the last seen pause state. */
    private val guard = ToyStopGuard()

    /**
     * Conflated, so several nudges during one poll pass collapse into a single wake.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    @Volatile var current: SettingsRepository.Settings = SettingsRepository.Settings()

    val _state = MutableStateFlow(ToySnapshot())
    val state: StateFlow<ToySnapshot> = _state.asStateFlow()

    /** Toy limits and shock timing. */
    val _caps = MutableStateFlow(ToyCaps(100, 100, 100, 100, 25, 1_000L))
    val capsFlow: StateFlow<ToyCaps> = _caps.asStateFlow()

    /** True while toys should stay connected; computed by the poll. */
    private val _serviceWanted = MutableStateFlow(false)
    val serviceWanted: StateFlow<Boolean> = _serviceWanted.asStateFlow()
    val serviceRunning = MutableStateFlow(false)

    /** Hold state mutates under its own lock so [arm], [disarm] and the poll don't interleave. */
    private val hold = ToyHold()

    val screens = MutableStateFlow(0)
    val pages = MutableStateFlow(0)

    /** Mover id to the audience it acts for. */
    val audiences = ConcurrentHashMap<String, String>()

    /** Emits a message when someone's live output is stopped or a shock fires. */
    val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val toasts: SharedFlow<String> = _toasts.asSharedFlow()

    /** Last fired shock: text and the monotonic time it happened. */
    private val _notice = MutableStateFlow<Pair<String, Long>?>(null)
    val notice: StateFlow<Pair<String, Long>?> = _notice.asStateFlow()

    val announced = HashSet<ToyMover>()

    @Volatile var reach: ToyReachOnline? = null

    @Volatile var relayWatchers = 0
    @Volatile private var parked = false

    /** Until when (wall-clock ms) toys stay stopped, and who stopped them. */
    @Volatile var stop: StopLock? = null

    init {
        // current is updated before applyConfig, so wantedConfig reads the new settings.
        scope.launch { (settings as SettingsRepositoryImpl).settings.collect { current = it; applyConfig() } }
        scope.launch { serviceRunning.collect { applyConfig() } }
        scope.launch { screens.collect { nudge() } }
    }

    override fun onSessionStopped() {
        engine?.hub?.clearRules()
    }

    /** Forwards buttplug actions to the engine and wakes a parked poll. */
    override suspend fun onAction(action: EngineAction) {
        when (action) {
            is EngineAction.Buttplug ->
                engine?.hub?.apply(
                    action.instance.toULong(), action.output.toFfi(),
                    action.value.toFfi(), action.device, action.force,
                )
            is EngineAction.ButtplugEnd -> {
                val e = engine
                if (e != null) {
                    val onEnd = when (val end = action.onEnd) {
                        ButtplugEndAction.Inverse -> FfiButtplugEndAction.Inverse
                        ButtplugEndAction.Stop -> FfiButtplugEndAction.Stop
                        ButtplugEndAction.Hold -> FfiButtplugEndAction.Hold
                        is ButtplugEndAction.Custom ->
                            FfiButtplugEndAction.Custom(end.output.toFfi(), end.value.toFfi())
                    }
                    e.hub.end(action.instance.toULong(), action.output.toFfi(), onEnd, action.device)
                }
            }
            else -> return
        }
        if (parked) nudge()
    }

    /** Polls the engine while it is the current one: publishes its state,
     *  learns known toys, stops live output nobody should be driving, and
     *  decides whether the service is wanted. */
    private suspend fun poll(e: FfiToyEngine) {
        // Starts far in the past so the first pass runs the once-a-second checks at once. Halving
        // Long.MIN_VALUE keeps nowMs - lastObserved from overflowing.
        var lastObserved = Long.MIN_VALUE / 2
        // The loop ends as soon as this engine is dropped or replaced, so an old poll never drives
        // a new engine.
        while (scope.isActive && engine === e) {
            if (!runCatching { e.hub.alive() }.getOrDefault(false)) {
                // The hub finished on its own: replace it rather than polling a dead hub.
                applyConfig()
                return
            }
            val snapshot = runCatching { e.status() }
                .getOrElse { ToySnapshot(error = it.message) }
            // Known toys are merged only when the snapshot changes, not on every poll.
            if (snapshot != _state.value) {
                _state.value = snapshot
                if (!snapshot.anyLive) synchronized(announced) { announced.clear() }
                // Connected Bluetooth toys are remembered, and a remembered
                // one takes the outputs it reports.
                val known = KnownToys.parse(current.toysKnown)
                var changed = false
                val merged = known.toMutableList()
                for (d in snapshot.devices) {
                    if (!d.connected || !d.known) continue
                    if (d.via != ToyVia.Bluetooth) continue
                    val kinds = d.kinds.map(ToyKind::wire)
                    val i = merged.indexOfFirst { it.key == d.key }
                    if (i >= 0) {
                        // An empty kinds report never overwrites the kinds already stored.
                        if (merged[i].kinds != kinds && kinds.isNotEmpty()) {
                            merged[i] = KnownToy(merged[i].key, merged[i].name, kinds)
                            changed = true
                        }
                    } else {
                        merged += KnownToy(d.key, d.name, kinds)
                        changed = true
                    }
                }
                // The write runs in its own coroutine so the poll keeps going. The settings
                // collector then calls applyConfig with the new list.
                if (changed) scope.launch { (settings as SettingsRepositoryImpl).update { it.copy(toysKnown = KnownToys.encode(merged)) } }
            }
            // Checks at most once a second.
            val nowMs = monoMs()
            if (nowMs - lastObserved >= 1_000) {
                lastObserved = nowMs
                val r = reach
                val watched = relayWatchers > 0 || screens.value > 0
                val othersGate = r != null
                    && r.remote.state.value == RemoteClient.RemoteState.Online
                    && r.othersAllowed()
                val paused = r != null && r.paused()
                // Only the start of a pause counts, so a long pause does not clear live output
                // again every second.
                val pauseStarted = paused && !guard.zzc
                guard.zzc = paused
                val wentDark: Boolean
                if (!snapshot.anyLive) {
                    guard.zza = null
                    guard.zzb = null
                    wentDark = false
                } else {
                    // Live output stops after 30s unwatched, after 5s of others
                    // driving without a usable link, or when a pause begins.
                    guard.zza = if (watched) null else (guard.zza as Long?) ?: nowMs
                    guard.zzb = if (!othersGate && snapshot.liveFromOthers) (guard.zzb as Long?) ?: nowMs else null
                    val unwatchedSince = guard.zza as Long?
                    val unwatched = unwatchedSince != null && nowMs - unwatchedSince >= 30_000
                    val othersSince = guard.zzb as Long?
                    val othersCut = othersSince != null && nowMs - othersSince >= 5_000
                    wentDark = pauseStarted || unwatched || othersCut
                    // Both timers restart after a cut, so new live output gets a full 30s and 5s
                    // again.
                    if (wentDark) {
                        guard.zza = null
                        guard.zzb = null
                    }
                }
                if (wentDark) {
                    e.hub.clearLive()
                    // The toast shows only when others were driving and the remote link is not
                    // Online.
                    if (snapshot.liveFromOthers && r != null
                        && r.remote.state.value != RemoteClient.RemoteState.Online
                    ) _toasts.tryEmit("Toys stopped · connection lost")
                } else if (r != null) {
                    // Stop live movers acting for an audience whose toys the mirror no longer allows.
                    val offenders = snapshot.kinds
                        .filter { it.live > 0 }.mapNotNull { it.last }
                        .filter { m ->
                            audiences[m.id]?.let { audience ->
                                r.mirror.state.value?.let { mirror -> !mirror.toysFor(audience) }
                            } == true
                        }
                        .map { it.id }.toHashSet()
                    for (moverId in offenders) e.hub.clearLiveBy(moverId)
                }
                if (!serviceRunning.value) releaseIfIdle()
            }
            // A device that just disconnected keeps the hold for 30s.
            val empty = snapshot.connected.isEmpty()
            val held = synchronized(hold) {
                // Only the connected-to-empty change extends the hold. maxOf keeps a longer hold
                // from arm in place.
                if (hold.connected && empty) hold.until = maxOf(hold.until, nowMs + 30_000)
                hold.connected = !empty
                nowMs < hold.until
            }
            val r = reach
            val othersDrive = r != null && r.othersAllowed() && r.account.premium
            val seekingKnown = snapshot.searching && snapshot.devices.any { it.known && !it.connected }
            // && binds tighter than ||, so this reads (armed || (othersDrive && !empty)) && (...).
            _serviceWanted.value = (armed || othersDrive && !empty) && (!empty || seekingKnown || held)
            val demanded = screens.value > 0 || pages.value > 0
            val relayed = relayWatchers > 0
            val wanted = _serviceWanted.value
            // Null parks the poll until the next nudge.
            val gap: Long? = when {
                demanded || relayed -> 250L
                snapshot.anyLive -> 1_000L
                // Parks only when nothing is connected, the connector is down, no scan runs and
                // the service is not wanted.
                snapshot.connected.isEmpty() && !snapshot.connectorUp && !snapshot.scanning && !wanted -> null
                else -> 2_000L
            }
            // onAction checks this flag and nudges, so an action wakes a parked poll.
            parked = gap == null
            if (gap == null) {
                wake.receive()
            } else {
                // A nudge ends the wait early. Otherwise the poll resumes after the gap.
                withTimeoutOrNull(gap) { wake.receive() }
            }
            parked = false
        }
    }

    fun nudge() { wake.trySend(Unit) }

    /** Re-reads settings and (re)applies the config. */
    fun applyConfig() {
        synchronized(lock) {
            dropIfDead()
            val config = wantedConfig()
            val e = engine
            // Only the Intiface connector starts an engine here. The builtin one starts on demand
            // through ensureEngine.
            if (e == null && config.connector is ToyConnector.Intiface) startEngine(config)
            else if (e != null && config != engineConfig) {
                // Counts as switching when the connector class changes or no config was recorded.
                // A new Intiface URL alone only reconfigures.
                val switching = engineConfig?.connector?.let {
                    it::class != config.connector::class
                } ?: true
                if (switching) {
                    e.hub.stopAll()
                    // Takes the hold lock while holding [lock], so the lock order is lock, then
                    // hold.
                    disarm()
                }
                engineConfig = config
                e.hub.reconfigure(config.toFfi())
            }
        }
        if (connector(current) is ToyConnector.Builtin
            && !serviceRunning.value
        ) releaseIfIdle()
        nudge()
    }

    fun arm() {
        armed = true
        // Arming keeps the service wanted for at least 30s even before anything connects.
        synchronized(hold) { hold.until = maxOf(hold.until, monoMs() + 30_000) }
        nudge()
    }

    fun disarm() {
        armed = false
        synchronized(hold) { hold.until = 0; hold.connected = false }
        _serviceWanted.value = false
    }

    /** Disarms once no connected device other than [key] is left. */
    fun letGo(key: String) {
        // With no device connected, all() is true, so this also disarms.
        if (_state.value.connected.all { it.key == key }) disarm()
    }

    fun wantedConfig(): ToyEngineConfig {
        val s = current
        val connector = connector(s)
        // The builtin connector only gets the known toys while the service runs.
        val peripherals = if (connector is ToyConnector.Builtin && serviceRunning.value) {
            KnownToys.parse(s.toysKnown)
        } else emptyList()
        return ToyEngineConfig(connector, peripherals)
    }

    /** Returns the live engine, starting one if there is none. */
    fun ensureEngine(): FfiToyEngine? = synchronized(lock) {
        dropIfDead()
        engine ?: startEngine(wantedConfig())
    }

    /** Retires an engine whose hub is no longer alive. */
    fun dropIfDead() {
        val dead = synchronized(lock) {
            // The returns inside the synchronized block leave dropIfDead. They do nothing when
            // there is no engine or it is still alive.
            val e = engine ?: return
            if (runCatching { e.hub.alive() }.getOrDefault(false)) return
            dropEngine()
        } ?: return
        Log.w("Toys", "toy engine died, starting a new one")
        _state.value = ToySnapshot()
        // The dead engine is dropped in a coroutine, off the caller's thread and outside [lock].
        scope.launch { dead.drop() }
    }

    /** Drops the builtin engine when nothing needs it. */
    fun releaseIfIdle() {
        val idle = synchronized(lock) {
            // The engine stays while the service runs, is wanted, is on a screen, is scanning or
            // has a toy connected.
            if (engine == null || engineConfig?.connector != ToyConnector.Builtin) return
            if (serviceRunning.value || _serviceWanted.value || screens.value > 0) return
            val snapshot = _state.value
            if (snapshot.scanning || snapshot.connected.isNotEmpty()) return
            dropEngine()
        } ?: return
        _state.value = ToySnapshot()
        scope.launch { idle.drop() }
    }

    private fun dropEngine(): FfiToyEngine? = synchronized(lock) {
        val e = engine ?: return@synchronized null
        engine = null
        engineConfig = null
        pollJob?.cancel()
        pollJob = null
        e
    }

    internal fun startEngine(config: ToyEngineConfig): FfiToyEngine? = synchronized(lock) {
        // Returns the existing engine, so a second call never builds another one.
        engine?.let { return@synchronized it }
        // A factory failure is logged and yields null. Callers then see no engine.
        val e = runCatching { engineFactory(config) }
            .onFailure { Log.w("Toys", "toy engine failed to start", it) }
            .getOrNull() ?: return@synchronized null
        engine = e
        engineConfig = config
        pollJob = scope.launch { poll(e) }
        e
    }

    /** Starts a scan; the builtin connector needs a premium account. */
    fun scan(): Boolean {
        if (connector(current) == ToyConnector.Builtin) {
            val r = reach
            if (r == null || !r.account.premium) return false
        }
        ensureEngine()?.hub?.scan(true)
        nudge()
        return true
    }

    /** Stops everything and locks toys for 10s in the name of [by]. */
    fun stopToys(by: String) {
        engine?.hub?.stopAll()
        // The lock uses the wall clock, ending 10_000 ms after the stop.
        stop = StopLock(unixMs() + 10_000, by)
        nudge()
    }

    /** Drives your own toys of [kind] at [level] percent, as you. */
    fun setOwn(kind: ToyKind, level: Int) {
        val name = reach?.account?.username?.takeIf { it.isNotEmpty() } ?: "You"
        ensureEngine()?.hub?.setLive(kind.toFfi(), level.coerceIn(0, 100).toUByte(), FfiMover("you", name, FfiMoverSource.YOU))
        nudge()
    }

    /** Drops [key] from the remembered toys. */
    suspend fun forgetKnown(key: String) {
        (settings as SettingsRepositoryImpl).update { s -> s.copy(toysKnown = KnownToys.encode(KnownToys.parse(s.toysKnown).filter { it.key != key })) }
    }

    fun stopOwn() {
        // A missing or empty username is shown as "You".
        stopToys(reach?.account?.username?.takeIf { it.isNotEmpty() } ?: "You")
    }

    /** OpenShock summary for the UI, or null when shocks are not usable. */
    fun shock(): ShockInfo? {
        val s = current
        val shockers = openShock?.shockers?.value ?: emptyList()
        if (!s.openShockEnabled || s.openShockToken.isBlank() || shockers.isEmpty()) return null
        val label = if (shockers.size == 1) shockers[0].name else "${shockers.size} shockers"
        var remainingMs = 0L
        val client = openShock
        if (client != null) {
            val now = SystemClock.elapsedRealtime()
            val lastMs = client.gap.lastMs
            // A lastMs of 0 means no shock has been recorded, so no cooldown is left.
            if (lastMs != 0L) {
                val left = lastMs + s.openShockCooldownMs - now
                // Example: lastMs 5_000, cooldown 2_000, now 6_000 gives 1_000 ms left. A negative
                // result means the cooldown is over and leaves 0.
                if (left >= 0L) remainingMs = left
            }
        }
        return ShockInfo(label, s.openShockCooldownMs, remainingMs)
    }

    /** Fires a shock for [mover] and announces it when it went through. */
    suspend fun fireShock(strength: Int, durationMs: Long, mover: ToyMover): ShockOutcome {
        val client = openShock
        val outcome = if (client == null) ShockOutcome.Unavailable
        else client.attempt(ShockKind.Shock, strength, durationMs) ?: ShockOutcome.Unavailable
        if (outcome == ShockOutcome.Fired) {
            // 2_000 ms shows as "2s" and 1_500 ms as "1.5s". Locale.US keeps the decimal point a
            // dot.
            val duration = if (durationMs % 1000L == 0L) "${durationMs / 1000}s"
            else String.format(Locale.US, "%.1fs", durationMs / 1000.0)
            val text = "${mover.name}: Shock $strength · $duration"
            _notice.value = Pair(text, monoMs())
            // tryEmit never suspends. The toast is dropped if the 8-slot buffer is full.
            _toasts.tryEmit(text)
        }
        return outcome
    }

    /** Fires a test shock at the clamped strength for the caps' shock length. */
    suspend fun testShock(strength: Int): ShockOutcome {
        val client = openShock ?: return ShockOutcome.Unavailable
        // Strength is clamped to 1..100. A null outcome from the client counts as Unavailable.
        return client.attempt(ShockKind.Shock, strength.coerceIn(1, 100), _caps.value.shockMs)
            ?: ShockOutcome.Unavailable
    }

    companion object {
        @JvmStatic
        fun connector(settings: SettingsRepository.Settings): ToyConnector =
            if (settings.intifaceEnabled) ToyConnector.Intiface(settings.intifaceUrl.trim())
            else ToyConnector.Builtin
    }
}
