package com.ixlaren.drop.integrations

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.model.ShockKind
import com.ixlaren.drop.data.JsonFileStore
import com.ixlaren.drop.data.SettingsRepositoryImpl
import com.ixlaren.drop.integrations.chaster.BackendToken
import com.ixlaren.drop.integrations.chaster.ChasterApi
import com.ixlaren.drop.integrations.chaster.ChasterLockFold
import com.ixlaren.drop.integrations.chaster.ChasterLockFold.PollStamp
import com.ixlaren.drop.integrations.chaster.ChasterLocks
import com.ixlaren.drop.integrations.chaster.Rejected
import com.ixlaren.drop.integrations.chaster.chasterUnlocked
import com.ixlaren.drop.integrations.chaster.clearChasterExtension
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.service.DropService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Output integration that adds time to the user's live Chaster locks, runs the forfeit and
 * keeps the lock state for the widget.
 */
class ChasterClient(
    private val scope: CoroutineScope,
    private val api: DropApi,
    private val store: OnlineStore,
    private val settings: SettingsRepository,
) : OutputIntegration {

    /** The Chaster connection and the live lock, as the widget reads it. */
    data class State(
        val linked: Boolean = false,
        /** The Chaster account name, empty until the profile has been fetched. */
        val username: String = "",
        val holding: Boolean = false,
        val endsAtMs: Long? = null,
        /** Add-time commands counted against the hourly cap. */
        val addCount: Int = 0,
        val message: String? = null,
        /** True while the held lock is frozen. */
        val frozen: Boolean = false,
        val busy: Boolean = false,
        /** The token was rejected or none is left: the user has to connect again. */
        val needsSignIn: Boolean = false,
        /** Bumped on every reconfiguration so that results of an older configuration can be told apart. */
        val configGen: Long = 0,
        /** Configuration generation and lock id the last successful poll ran under: the last observed lock stamp. */
        val stamp: PollStamp? = null,
    )

    private val _state = MutableStateFlow(State())

    val state: StateFlow<State> = _state.asStateFlow()

    override val id: String = "chaster"

    override val ownedDoVerbs: Set<String> = setOf("chaster_add_time")

    private val chaster by lazy { ChasterApi(api.http) }

    /** Shared poll/forfeit/add-time gate. */
    private val gate = Mutex()

    /** The access token last fetched from the backend, and when it expires. */
    var backendToken: String = ""
    var backendExpiresAtMs: Long = 0
    var lastBackend: BackendToken? = null

    /**
     * The repository must be a SettingsRepositoryImpl; the cast throws at construction otherwise.
     */
    val latestPrefs: StateFlow<SettingsRepository.Settings?> = (settings as SettingsRepositoryImpl)
        .settings.stateIn(scope, SharingStarted.Eagerly, null)

    /** Time and seconds of each accepted add-time command. */
    private val adds = ArrayList<Pair<Long, Int>>()

    /** The lock defaults the settings screen keeps in step with its settings. */
    private val lockConfig = MutableStateFlow(ChasterLockConfig())

    fun updateLockConfig(update: (ChasterLockConfig) -> ChasterLockConfig) = lockConfig.update(update)

    suspend fun pollLoop() {
        while (scope.isActive) {
            runCatching { poll() }.exceptionOrNull()?.let { Log.w("Chaster", "poll failed: ${it.message}") }
            // Polls every 30 s while linked and every 5 min otherwise; a failed poll is logged and
            // the loop goes on.
            delay(if (_state.value.linked) 30_000L else 300_000L)
        }
    }

    /** The newest history event seen on each held lock; the events after it are new. */
    private val lastEvents = HashMap<String, String>()

    /**
     * Follows the history of the held locks: each new event (the keyholder adding time, freezing
     * or unlocking the lock...) is told to the user and the locks are polled at once, so the
     * session follows it before the next [pollLoop] pass. A lock's first read only marks where its
     * history stands.
     */
    suspend fun pollEvents() {
        while (scope.isActive) {
            runCatching { readEvents() }.exceptionOrNull()?.let { Log.w("Chaster", "events failed: ${it.message}") }
            // Every 10 s while a lock is held, every minute otherwise; a lock newly held is read at
            // once, so its history is marked before anything happens on it.
            val holding = _state.value.holding
            withTimeoutOrNull(if (holding) 10_000L else 60_000L) { _state.first { it.holding && !holding } }
        }
    }

    private suspend fun readEvents() {
        val settings = (this.settings as SettingsRepositoryImpl).current()
        val token = gate.withLock { bearer(settings) }
        if (token.isEmpty()) return
        val fresh = ArrayList<ChasterLocks.LockEvent>()
        for (lockId in holdingIds(settings, token)) {
            val out = chaster.post("/locks/$lockId/history", token, """{"limit":20}""", ChasterLocks::parseHistory)
            val events = (out as? ChasterApi.Outcome.Ok)?.value as? List<ChasterLocks.LockEvent> ?: continue
            val last = lastEvents[lockId]
            lastEvents[lockId] = events.firstOrNull()?.id ?: last ?: ""
            // Oldest first, so the notices come in the order things happened.
            if (last != null) fresh += events.takeWhile { it.id != last }.reversed()
        }
        if (fresh.isEmpty()) return
        fresh.forEach { DropService.notice("Chaster: ${it.title}") }
        poll()
    }

    /** Adds the forfeit time to every held lock; returns an error message, or null on success. */
    suspend fun runForfeit(): String? {
        val settings = (this.settings as SettingsRepositoryImpl).current()
        if (!settings.chasterForfeitAllowed) return "Forfeit is switched off"
        val token = gate.withLock { bearer(settings) }
        if (token.isEmpty()) return "Chaster is not connected"
        val locks = holdingIds(settings, token)
        if (locks.isEmpty()) return "no live Chaster lock"
        // Example: 1.5 hours gives 5400 s; the result is kept between 1 s and one day.
        val seconds = (settings.chasterForfeitHours * 3600f).toInt().coerceIn(1, 86_400)
        val added = ArrayList<String>()
        var failure: String? = null
        for (lockId in locks) {
            when (val out = chaster.addTime(seconds, token, lockId)) {
                is ChasterApi.Outcome.Ok -> added.add(lockId)
                is ChasterApi.Outcome.Unauthorized -> failure = "Chaster rejected the token"
                is ChasterApi.Outcome.Refused -> failure = out.message
                is ChasterApi.Outcome.Unreachable -> failure = out.message
            }
        }
        // The forfeit succeeds if any lock took the time; the message shown comes from the last
        // lock that failed.
        if (added.isEmpty()) {
            val message = failure ?: "Chaster rejected the forfeit"
            _state.update { it.copy(message = message) }
            return message
        }
        Log.i("Chaster", "forfeit: added ${seconds}s to ${added.size} lock(s)")
        gate.withLock {
            // Bumped so that results stamped with the earlier generation no longer match
            // currentStamp.
            reconfigured()
            // Remember the paid-off locks so they no longer count as held.
            AppGraph.sessionStore.update { session ->
                session.copy(externalForfeitedIds = session.externalForfeitedIds + added)
            }
            _state.update { it.copy(holding = false, endsAtMs = null, message = null) }
        }
        if (settings.chasterForfeitShock && settings.openShockEnabled) {
            // Fires only if an OpenShockClient is registered; intensity is held to 1..100 and
            // duration to 0.3..30 s.
            AppGraph.outputIntegrations.filterIsInstance<OpenShockClient>().firstOrNull()?.attempt(
                ShockKind.Shock,
                settings.chasterForfeitShockIntensity.coerceIn(1, 100),
                settings.chasterForfeitShockMs.coerceIn(300L, 30_000L),
            )
        }
        // Called only after the gate is released: poll() takes the same non-reentrant Mutex, so
        // calling it inside the block above would suspend forever.
        poll()
        return null
    }

    suspend fun beginBrowserSignIn(): Result<String> {
        val session = store.state.first().token
        if (session.isEmpty()) {
            return Result.failure(IllegalStateException("Sign in to Sub Control first"))
        }
        val result = api.post("/integrations/chaster/start", null, session)
        val url = result.body?.get("url")?.jsonPrimitive?.content
        // Success needs both an ok answer and a non-empty url.
        if (result.ok && !url.isNullOrEmpty()) return Result.success(url)
        if (result.error == "chaster_not_configured") {
            return Result.failure(IllegalStateException("Chaster sign-in is unavailable right now"))
        }
        return Result.failure(IllegalStateException(result.message ?: "Chaster sign-in failed"))
    }

    /** Opens Chaster's sign-in (the backend's start address) in the browser; a failure shows as the message. */
    fun signIn(context: Context) {
        scope.launch {
            beginBrowserSignIn()
                .onSuccess { url ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                .onFailure { e -> _state.update { it.copy(message = e.message) } }
        }
    }

    /** Connects with a typed developer token: kept in the settings, then polled with. */
    suspend fun connect(token: String) {
        (settings as SettingsRepositoryImpl).update { it.copy(chasterToken = token.trim()) }
        reconfigured()
        poll()
    }

    /** Forget everything -> next poll will see "no token". */
    private fun reset(message: String?) {
        // configGen+1: a poll still in flight from the previous configuration becomes stale.
        _state.update { State(configGen = it.configGen + 1, message = message, needsSignIn = false) }
    }

    /** Marks a settings change so that results of an older configuration are recognised as stale. */
    fun reconfigured() {
        _state.update { it.copy(configGen = it.configGen + 1) }
    }

    /**
     * Prefers the eagerly collected preferences, which may be newer than the snapshot passed in;
     * falls back to it before the first emission.
     */
    fun currentStamp(settings: SettingsRepository.Settings): ChasterLockFold.PollStamp =
        ChasterLockFold.PollStamp(
            _state.value.configGen,
            (latestPrefs.value ?: settings).chasterLockId.trim(),
        )

    override fun isEnabled(s: SettingsRepository.Settings): Boolean = state.value.linked

    /** The add-time command; every other action is ignored. */
    override suspend fun onAction(action: EngineAction) {
        if (action !is EngineAction.ChasterAddTime) return
        addTime(action.seconds).exceptionOrNull()?.let { Log.i("Chaster", "add time skipped: ${it.message}") }
    }

    override fun onSessionStopped() {}

    /** Adds time to every held lock, limited by the minimum gap and the hourly cap. */
    suspend fun addTime(seconds: Int): Result<Unit> = gate.withLock {
        val settings = (this.settings as SettingsRepositoryImpl).current()
        val token = bearer(settings)
        if (token.isEmpty()) return Result.failure(IllegalStateException("Chaster is not connected"))
        val locks = holdingIds(settings, token)
        if (locks.isEmpty()) return Result.failure(IllegalStateException("no live Chaster lock"))
        val now = System.currentTimeMillis()
        // Only adds from the last hour count against the cap.
        adds.retainAll { now - it.first < 3_600_000L }
        // A non-positive setting falls back to 3600 s per hour; minGap likewise falls back to 60
        // s.
        val hourCap = ((settings.chasterMaxPerHourMs.takeIf { it > 0 } ?: 3_600_000L) / 1000).toInt()
        val addedThisHour = adds.sumOf { it.second }
        val minGap = settings.chasterMinGapMs.takeIf { it > 0 } ?: 60_000L
        adds.lastOrNull()?.let {
            // The gap is measured from the newest recorded add and is checked before the cap.
            if (now - it.first < minGap) {
                return Result.failure(IllegalStateException("within the min gap"))
            }
        }
        // Example: cap 600 s with 500 s already added this hour, request 300 s, gives 100 s. A cap
        // lowered below what was already added leaves 0, not a negative grant.
        val granted = seconds.coerceIn(1, 86_400).coerceAtMost((hourCap - addedThisHour).coerceAtLeast(0))
        if (granted == 0) {
            _state.update { s -> s.copy(message = "hourly add-time cap reached (${hourCap}s)") }
            return Result.failure(IllegalStateException("hourly cap reached"))
        }
        // One add-time request per held lock.
        val accepted = locks.count { lockId -> chaster.addTime(granted, token, lockId) is ChasterApi.Outcome.Ok }
        if (accepted == 0) {
            Result.failure(IllegalStateException("Chaster refused the time"))
        } else {
            adds.add(now to granted)
            _state.update { it.copy(addCount = adds.size, message = null) }
            Result.success(Unit)
        }
    }

    private fun applyBackend(token: BackendToken) {
        lastBackend = token
        if (token is BackendToken.Linked) {
            backendToken = token.accessToken
            backendExpiresAtMs = token.expiresAtMs
            return
        }
        if (token == BackendToken.NotLinked) {
            backendToken = ""
            backendExpiresAtMs = 0
        }
    }

    private suspend fun bearer(settings: SettingsRepository.Settings): String {
        // Every Chaster call first asks for the bearer, so the server setting applies to all of them.
        chaster.base = settings.chasterApiServer.trim().trimEnd('/').ifEmpty { ChasterApi.BASE }
        // A typed developer token always beats the backend.
        settings.chasterToken.trim().takeIf { it.isNotEmpty() }?.let { return it }
        // Refetch when there is no cached token or it expires within a minute.
        val cached = backendToken
        // An expiry of 0 (a linked answer without expires_at_unix_ms) makes this true on every
        // call, so such a token is refetched each time.
        if (cached.isEmpty() || System.currentTimeMillis() + 60_000L >= backendExpiresAtMs) {
            // While the last answer was NotLinked the backend is not asked again here (only
            // [refresh] asks again), and the empty token is returned.
            if (lastBackend != BackendToken.NotLinked) {
                applyBackend(fetchBackendToken())
            }
        }
        return backendToken
    }

    /** Fetches the Chaster access token from this app's own backend. */
    internal suspend fun fetchBackendToken(): BackendToken {
        val session = store.state.first().token
        if (session.isEmpty()) return BackendToken.SignedOut
        // The generation is read before the request; if it changed meanwhile, the answer is
        // reported as Unreachable, which keeps the cached token.
        val sent = _state.value.configGen
        val result = api.get("/integrations/chaster/token", session)
        // An answer from an older configuration decides nothing.
        if (_state.value.configGen != sent) return BackendToken.Unreachable
        val body = result.body
        val accessToken = body?.get("access_token")?.jsonPrimitive?.content
        val expiresAtMs = body?.get("expires_at_unix_ms")?.jsonPrimitive?.content?.toLongOrNull()
        return when {
            // A 2xx answer without an access token falls through to Unreachable.
            result.status in 200..299 && !accessToken.isNullOrEmpty() -> BackendToken.Linked(
                expiresAtMs = expiresAtMs ?: 0,
                accessToken = accessToken,
            )
            result.status == 404 || result.status == 410 || result.error == "not_linked" -> BackendToken.NotLinked
            result.status == 401 -> BackendToken.SessionExpired
            else -> BackendToken.Unreachable
        }
    }

    /** The lock IDs this account currently holds. */
    private suspend fun holdingIds(settings: SettingsRepository.Settings, token: String): List<String> {
        val result = chaster.get("/locks?status=active", token, ChasterLocks::parse)
        if (result !is ChasterApi.Outcome.Ok) return emptyList()
        return ChasterLocks.summarize(result.value as List<ChasterLocks.LockView>, settings.chasterLockId.trim(), System.currentTimeMillis()).holdingIds
    }

    /** Chaster answered 401: decide whether to adopt a new backend token, drop the link or wait. */
    private suspend fun onUnauthorized(settings: SettingsRepository.Settings) {
        // A typed token is never replaced from the backend; the user has to change it.
        if (settings.chasterToken.isNotBlank()) {
            _state.update {
                it.copy(message = "The Chaster developer token was rejected", needsSignIn = true, stamp = null)
            }
            return
        }
        val refresh = fetchBackendToken()
        val stale = backendToken
        val decision = when (refresh) {
            is BackendToken.Linked -> if (refresh.accessToken != stale) Rejected.Adopt else Rejected.Gone
            BackendToken.NotLinked -> Rejected.Gone
            BackendToken.SessionExpired, BackendToken.Unreachable, BackendToken.SignedOut -> Rejected.Hold
        }
        when (decision) {
            Rejected.Adopt -> {
                applyBackend(refresh)
                _state.update { it.copy(stamp = null) }
            }
            Rejected.Gone -> {
                // After reset the username and link are cleared; the next poll, with lastBackend
                // NotLinked and no tokens, raises needsSignIn.
                applyBackend(BackendToken.NotLinked)
                reset("Chaster sign-in expired, connect again")
            }
            Rejected.Hold -> _state.update {
                it.copy(
                    message = "Chaster rejected the token and Sub Control couldn't fetch a new one. Sign in to your account",
                    stamp = null,
                )
            }
        }
    }

    private suspend fun poll() = gate.withLock { pollLocked() }

    /** Polls now instead of waiting for the loop (the settings screen, back from Chaster's sign-in). */
    suspend fun refresh() = gate.withLock {
        // Back from the sign-in the backend may hold a link now: a not-linked answer is asked again.
        if (lastBackend == BackendToken.NotLinked) lastBackend = null
        pollLocked()
    }

    /** Reads the live locks and publishes them; runs under [gate]. */
    private suspend fun pollLocked() {
        // Captured before bearer(), which may wait on the network, so a reconfiguration during
        // that wait makes this poll's stamp stale.
        val startGen = _state.value.configGen
        val settings = (this.settings as SettingsRepositoryImpl).current()
        val token = bearer(settings)
        if (token.isEmpty()) {
            // Sign-in is needed only when no typed token, no backend token and no link is left.
            val needsSignIn = settings.chasterToken.isBlank() && backendToken.isEmpty() &&
                (lastBackend == BackendToken.NotLinked || lastBackend == BackendToken.SignedOut)
            _state.update {
                it.copy(
                    linked = false,
                    username = "",
                    holding = false,
                    endsAtMs = null,
                    needsSignIn = needsSignIn,
                    stamp = null,
                )
            }
            return
        }
        val locks = when (val outcome = chaster.get("/locks?status=active", token, ChasterLocks::parse)) {
            is ChasterApi.Outcome.Ok -> outcome.value as List<ChasterLocks.LockView>
            is ChasterApi.Outcome.Unauthorized -> {
                onUnauthorized(settings)
                return
            }
            is ChasterApi.Outcome.Unreachable -> {
                // Failed polls drop the stamp, so the last lock state is not treated as fresh.
                _state.update { it.copy(message = outcome.message, stamp = null) }
                return
            }
            is ChasterApi.Outcome.Refused -> {
                _state.update { it.copy(message = outcome.message, stamp = null) }
                return
            }
        }
        val now = System.currentTimeMillis()
        val stamp = ChasterLockFold.PollStamp(startGen, settings.chasterLockId.trim())
        // An empty lock id lists every held lock, so forfeited ids are kept as long as any of them
        // is still held.
        val held = ChasterLocks.summarize(locks, "", now).holdingIds
        val session = AppGraph.sessionStore.update { current ->
            // Forget forfeited locks that are no longer held, unless the configuration changed meanwhile.
            if (currentStamp(settings) != stamp) {
                current
            } else {
                current.copy(externalForfeitedIds = current.externalForfeitedIds.filter { it in held })
            }
        }
        // Locks already paid off by a forfeit no longer count as held.
        val summary = ChasterLocks.summarize(
            locks.filter { it.id !in session.externalForfeitedIds },
            stamp.lockId,
            now,
        )
        adds.retainAll { now - it.first < 3_600_000L }
        val addCount = adds.size
        _state.update {
            it.copy(
                linked = true,
                holding = summary.holding,
                endsAtMs = if (summary.holding) summary.endsAtMs else null,
                addCount = addCount,
                message = null,
                frozen = summary.holding && summary.frozen,
                needsSignIn = false,
                stamp = stamp,
            )
        }
        // The profile is fetched only once per link; it clears whenever linked is set to false.
        if (_state.value.username.isNotEmpty()) return
        refreshUsername(token)
    }

    private suspend fun refreshUsername(token: String) {
        val result = chaster.getJson("/auth/profile", token) { it["username"]?.jsonPrimitive?.content }
        if (result !is ChasterApi.Outcome.Ok) return
        val name = result.value as? String ?: return
        _state.update { it.copy(username = name) }
    }

    /**
     * Returns at once; the teardown runs later on scope, so the link may still be present right
     * after this returns.
     */
    fun disconnect() {
        scope.launch {
            // Holding gate keeps this teardown from interleaving with other work that takes the
            // same lock.
            gate.withLock {
                reset(null)
                val now = System.currentTimeMillis()
                AppGraph.sessionStore.fileStore.update { it.chasterUnlocked(now) }
                (settings as SettingsRepositoryImpl).update { it.copy(chasterToken = "", chasterLockId = "") }
                // Drop the cached backend token and its expiry so later calls see NotLinked rather
                // than reusing them.
                backendToken = ""
                backendExpiresAtMs = 0L
                lastBackend = BackendToken.NotLinked
                // Only tell the backend to drop the link when signed in online.
                val token = store.state.first().token
                if (token.isNotEmpty()) {
                    api.call("DELETE", "/integrations/chaster", null, token)
                }
                adds.clear()
            }
            AppGraph.sessionStore.fileStore.update { it.clearChasterExtension() }
        }
    }
}
