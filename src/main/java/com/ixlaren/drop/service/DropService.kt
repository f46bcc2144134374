package com.ixlaren.drop.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.IxlaRen.SubControl.R
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.tryLock
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.engine.EngineRuntime
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.core.service.EngineGateway
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.ffi.FfiEngineBridge
import android.os.SystemClock
import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.overlay.ComposeOverlayController
import com.ixlaren.drop.overlay.DropAudioPlayer
import com.ixlaren.drop.capture.ColourProbeSampler
import com.ixlaren.drop.capture.ScreenCaptureSource
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach
import com.ixlaren.drop.capture.DebugDetectionBus
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.engine.ColourProbe
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.core.model.HexColor
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import com.ixlaren.drop.ffi.toFfi
import com.ixlaren.drop.ffi.toSession
import com.ixlaren.drop.ffi.toWireJson
import uniffi.drop_ffi.DropEngine
import uniffi.drop_ffi.sessionEnable
import com.ixlaren.drop.core.data.StopAttempt
import com.ixlaren.drop.core.engine.SessionChange
import kotlin.jvm.internal.Ref
import com.ixlaren.drop.ui.applyProfileSwap

/**
 * The session service: in the foreground while a session runs, it holds the engine
 * ([EngineRuntime], driven by [runSessionLoop] through [FfiEngineBridge]), the screen capture grant
 * and the session notification, and it answers the app's intent actions.
 */
class DropService : LifecycleService() {
    companion object {
        const val ACTION_STOP = "com.ixlaren.drop.action.STOP"
        const val ACTION_STOP_ALL_EFFECTS = "com.ixlaren.drop.action.STOP_ALL_EFFECTS"
        const val ACTION_FIRE_RULE = "com.ixlaren.drop.action.FIRE_RULE"
        const val ACTION_LEVEL_DELTA = "com.ixlaren.drop.action.LEVEL_DELTA"
        const val ACTION_TEST_EFFECT = "com.ixlaren.drop.action.TEST_EFFECT"
        private const val NOTIFICATION_ID = 1
        /** Instance ids of TEST_EFFECT, above the engine's own. */
        private const val TEST_INSTANCE_BASE = 1L shl 50
        const val TEST_EFFECT_MS = 5_000L

        val _state = MutableStateFlow(ServiceState())
        val state: StateFlow<ServiceState> = _state
        val _liveRules = MutableStateFlow<Set<String>>(emptySet())
        val liveRules: StateFlow<Set<String>> = _liveRules
        val _captureFps = MutableStateFlow(0f)
        val captureFps: StateFlow<Float> = _captureFps
        val lastEnd = MutableStateFlow<SessionEnd?>(null)
        private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
        val messages: SharedFlow<String> = _messages

        /** Shows [text] in the app's snackbar (DropApp collects [messages]). */
        fun notice(text: String) { _messages.tryEmit(text) }

        /** Starts a session; with a capture grant ([resultCode], [data]) it also captures the screen. */
        fun start(context: Context, resultCode: Int? = null, data: Intent? = null) {
            val intent = Intent(context, DropService::class.java)
            if (resultCode != null && data != null) intent.putExtra("result_code", resultCode).putExtra("data", data)
            context.startForegroundService(intent)
        }

        /** The app, for the starts the shell asks for without a context (kept by [refresh]). */
        private var app: Context? = null

        /** The session as last published. */
        val currentSession: Session get() = _state.value.session

        /** Starts the service for [session] when it is on (wanted) and the service isn't running. */
        fun startIfSessionWanted(session: Session) {
            val context = app ?: return
            if (session.enabled && !_state.value.running) start(context)
        }

        /** Brings back a session that is on while its service doesn't run (e.g. after the process died). */
        fun ensureSession(profile: SessionProfile) = startIfSessionWanted(currentSession)

        /** Publishes the stored session, so a lock shows before the service has run. */
        fun refresh(context: Context) {
            app = context.applicationContext
            if (_state.value.running) return
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                val session = AppGraph.sessionStore.current()
                _state.update { it.copy(session = session) }
            }
        }
    }

    /** Why a session is ensured: the app is in the foreground, where the service may start. */
    enum class SessionProfile { APP_FOREGROUND }

    var runtime: EngineRuntime? = null
    var projection: MediaProjection? = null
    var latestProfile: Profile? = null
    var currentLevelName: String? = null
    var controlViewers: List<String> = emptyList()
    private var sessionJob: Job? = null
    private val notification by lazy { DropServiceProvider(this, 1)() as SessionNotification }
    val integrationDispatch by lazy { DropServiceProvider(this, 2)() as IntegrationDispatch }

    /** The overlay showing the engine's effects; null while the app may not draw over other apps. */
    var overlay: ComposeOverlayController? = null
    var audio: DropAudioPlayer? = null
    var debugOverlayEnabled = false
    private var testInstance = TEST_INSTANCE_BASE

    /** The frames the detectors read: the screen capture's while it runs. */
    val detectionFrames = MutableSharedFlow<DetectionFrame>(extraBufferCapacity = 2, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /** While set, the detectors hold off. */
    val takeover = MutableStateFlow(false)
    val detectorIntervalMs = MutableStateFlow<Long?>(null)
    internal var captureSource: ScreenCaptureSource? = null
    private var captureJob: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val rt = runtime
        when (intent?.action) {
            ACTION_STOP -> lifecycleScope.launch { requestStop() }
            ACTION_STOP_ALL_EFFECTS -> rt?.commands?.trySend(EngineRuntime.Command.StopAllEffects)
            ACTION_FIRE_RULE -> intent.getStringExtra("rule_id")?.let { rt?.events?.trySend(EngineEvent.Manual(it)) }
            ACTION_LEVEL_DELTA -> rt?.let {
                val target = it.currentLevel.value + intent.getIntExtra("level_delta", 0)
                val levels = latestProfile?.levels?.size ?: 1
                it.events.trySend(EngineEvent.SetLevel(target.coerceIn(0, levels - 1)))
            }
            ACTION_TEST_EFFECT -> intent.getStringExtra("effect")?.let { testEffect(it) }
            else -> beginSession(intent)
        }
        return START_NOT_STICKY
    }

    private fun beginSession(intent: Intent?) {
        val resultCode = intent?.getIntExtra("result_code", 0) ?: 0
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>("data")
        val capture = data != null
        startForeground(
            NOTIFICATION_ID, notification.build(),
            if (capture) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
        )
        if (capture && projection == null) {
            projection = getSystemService(MediaProjectionManager::class.java)?.getMediaProjection(resultCode, data!!)
        }
        _state.update { it.copy(capturing = projection != null) }
        runtime?.let { beginCapture(it) }
        if (runtime != null) return
        val rt = EngineRuntime(elapsedRealtimeClock)
        runtime = rt
        EngineGateway.runtime = rt
        lastEnd.value = null
        sessionJob = lifecycleScope.launch {
            val settings = AppGraph.settingsRepository.current()
            val autoOffMs = settings.autoOffDefaultMs
            val enabled = AppGraph.sessionStore.update { sessionEnable(it.toWireJson(), System.currentTimeMillis(), autoOffMs.toULong()).toSession() }
            // Auto-lock (the Chaster page's lock section): the session starts locked for the lock duration.
            val now = System.currentTimeMillis()
            val session = if (settings.autoLock) AppGraph.sessionStore.tryLock(AppGraph.sessionBridge, LockPolicy.UntilTime(now + settings.lockDurationMs), now) ?: enabled else enabled
            _state.update { it.copy(running = true, session = session) }
            launch { EnsureSessionCurrentLevelCollector(this@DropService, rt)() }
            launch { EndSessionStep(rt, 1).run() }
            launch { EndSessionStep(rt, 2).run() }
            launch { sessionClock(rt) }
            launch { sendProfileSwaps(rt) }
            audio = AppGraph.audioPlayerFactory(this@DropService)
            integrationDispatch.start()
            refreshOverlayAttachment()
            launch { EnsureSessionSettingsCollector(this@DropService)() }
            launch { EnsureSessionActionsCollector(this@DropService, rt)() }
            launch { detect(rt) }
            launch { EnsureSessionUnlockCheck(this@DropService)() }
            launch { EnsureSessionViewersCollector(this@DropService)() }
            beginCapture(rt)
            EnsureSessionRunLoop(this@DropService, rt)()
        }
    }

    /**
     * Captures the screen through the granted [projection] into [detectionFrames] (and the
     * overlay's layers that sample it), with the screen's size for the engine and the measured rate;
     * the overlay's covers, takeover and frame readers steer it.
     */
    private fun beginCapture(rt: EngineRuntime) {
        val grant = projection ?: return
        if (captureSource != null) return
        val source = ScreenCaptureSource(this, grant)
        captureSource = source
        source.start()
        captureJob = lifecycleScope.launch {
            launch { source.screenSize.filter { it.width > 0 }.collect(FrameSizeCollector(rt)) }
            launch { source.captureFps.collect(EnsureSessionCollector.captureFps) }
            overlay?.let { controller ->
                // The whole screen is shared: nothing here reports a single shared app.
                val oneApp = MutableStateFlow(false)
                launch { collectCoverRegions(controller, oneApp, source) }
                launch { collectVisibility(controller, oneApp, source) }
                // An effect over the whole screen takes over: the capture and the detectors pause.
                launch { controller.compositor.wholeScreenActive.onEach { takeover.value = it }.collect(CaptureFlowCollector(source, 2)) }
            }
            source.frames.collect { frame ->
                overlay?.frames?.value = frame
                detectionFrames.emit(frame)
            }
        }
    }

    /**
     * Feeds the engine what is seen on [detectionFrames]: the active profile's detectors (built
     * anew when the profile changes), the engine's colour probes, and the debug bus.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun detect(rt: EngineRuntime) {
        val detectors = DetectorFlatMapLatest(takeover, detectorIntervalMs, detectionFrames)
        val colours = ColourProbeSampler({ rt.colourProbes.value }, { takeover.value })
        merge(
            AppGraph.profileRepository.profile.distinctUntilChanged().transformLatest<Profile, Any?> { detectors(this, it) },
            colours.events(detectionFrames),
            DebugDetectionBus.events,
        ).collect { EventSubmitter(rt).emit(it as EngineEvent) }
    }

    /**
     * The session's clock: each second the stored session folds in the Chaster lock, ticks (auto-off,
     * lock expiry) and notes the level; auto-off ends the session.
     */
    private suspend fun sessionClock(rt: EngineRuntime) {
        while (true) {
            delay(1_000)
            val now = System.currentTimeMillis()
            AppGraph.sessionStore.update(DropServiceSessionUpdate(AppGraph.chaster, AppGraph.settingsRepository.current(), now))
            val changes = Ref.ObjectRef<Any?>()
            val session = AppGraph.sessionStore.update(DropServiceSessionUpdate(now, changes, rt))
            _state.update { it.copy(session = session) }
            if (SessionChange.AutoOffFired in changes.element as List<*>) return endSession(SessionEnd.AutoOff)
        }
    }

    /**
     * Hands the running engine the active profile as it changes (an edit, another profile); the
     * first is the one the engine was built with.
     */
    private suspend fun sendProfileSwaps(rt: EngineRuntime) {
        val lastProfileId = Ref.ObjectRef<String?>()
        AppGraph.profileRepository.activeBundle.distinctUntilChanged().collect { bundle ->
            val profile = bundle.profile
            if (lastProfileId.element != null) {
                latestProfile = profile
                // Compared before lastProfileId is overwritten, or every swap would look like the same profile.
                rt.profileSwaps.trySend(EngineRuntime.ProfileSwap(profile, bundle.meta.id == lastProfileId.element))
                currentLevelName = profile.levels.getOrNull(rt.currentLevel.value)?.name
            }
            lastProfileId.element = bundle.meta.id
        }
    }

    /** STOP: refused while the session's lock holds; otherwise the session ends. */
    private suspend fun requestStop() {
        // The engine's session rules turn it off, or refuse while its lock holds.
        val attempt = Ref.ObjectRef<Any?>()
        AppGraph.sessionStore.update(DropServiceSessionUpdate(AppGraph.sessionBridge, System.currentTimeMillis(), attempt))
        if ((attempt.element as StopAttempt).result.isFailure) {
            val session = AppGraph.sessionStore.current()
            _state.update { it.copy(session = session) }
            return
        }
        endSession(SessionEnd.User)
    }

    fun endSession(reason: SessionEnd) {
        lastEnd.value = reason
        runtime?.stop()
        runtime = null
        EngineGateway.runtime = null
        sessionJob?.cancel()
        captureJob?.cancel()
        captureSource?.stop()
        captureSource = null
        _captureFps.value = 0f
        projection?.stop()
        projection = null
        integrationDispatch.stop()
        overlay?.dispose()
        overlay = null
        audio?.release()
        audio = null
        _liveRules.value = emptySet()
        _state.update { it.copy(running = false, capturing = false, session = it.session.copy(enabled = false)) }
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch { AppGraph.sessionStore.update { it.copy(enabled = false) } }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Feeds the engine: builds it from the active profile, then hands it events, commands and
     * profile swaps as they come, ticking it in between, and publishes its actions and level.
     */
    suspend fun runSessionLoop(rt: EngineRuntime) {
        val profile = rt.live(AppGraph.profileRepository.current())
        latestProfile = profile
        val bridge = FfiEngineBridge(DropEngine(DropJson.encodeToString(Profile.serializer(), profile)))
        val active = Ref.ObjectRef<Profile>().apply { element = profile }
        rt.live = bridge
        try {
            publish(rt, bridge, bridge.withTextSources(bridge.engine.fireOnStartRules(rt.now().toULong()), false))
            while (!rt.stopped) {
                val acts: List<EngineAction> = select {
                    rt.events.onReceiveCatching { r -> r.getOrNull()?.let { bridge.onEvents(listOf(it), rt.now()) } ?: emptyList() }
                    rt.commands.onReceiveCatching { r -> r.getOrNull()?.let { command(rt, bridge, it) } ?: emptyList() }
                    rt.profileSwaps.onReceiveCatching { r ->
                        r.getOrNull()?.let { swap -> applyProfileSwap(swap, rt, bridge, active).also { latestProfile = active.element } } ?: emptyList()
                    }
                    onTimeout(100) { bridge.withTextSources(bridge.engine.tick(rt.now().toULong()), false) }
                }
                publish(rt, bridge, acts)
            }
        } finally {
            rt.live = null
            bridge.close()
        }
    }

    private fun command(rt: EngineRuntime, bridge: FfiEngineBridge, c: EngineRuntime.Command): List<EngineAction> = when (c) {
        // The owner goes with the event, so the fire's effects stop when its control session stops them.
        is EngineRuntime.Command.OwnedEvent -> bridge.withTextSources(bridge.engine.onOwnedEvent(c.event.toFfi(), c.ownerId, rt.now().toULong()), false)
        is EngineRuntime.Command.StopOwned -> bridge.withTextSources(bridge.engine.stopOwned(c.ownerId), false)
            .also { acts -> c.stopped.complete(acts.count { it is EngineAction.StopEffect }) }
        EngineRuntime.Command.StopAllEffects -> bridge.withTextSources(bridge.engine.stopAll(), false)
        is EngineRuntime.Command.SetUncoverAfter -> emptyList<EngineAction>().also { bridge.engine.setNsfwClearAfterMisses(c.misses.coerceAtLeast(0).toUInt()) }
        is EngineRuntime.Command.StopRule -> bridge.withTextSources(bridge.engine.stopRule(c.ruleId), false)
        is EngineRuntime.Command.SetFrameSize -> emptyList<EngineAction>().also { bridge.engine.setFrameSize(c.width.toUInt(), c.height.toUInt()) }
        is EngineRuntime.Command.StopInstance -> bridge.withTextSources(bridge.engine.stopInstance(c.instance.toULong()), false)
        is EngineRuntime.Command.AudioEnded -> emptyList<EngineAction>().also { bridge.engine.audioEnded(c.instance.toULong()) }
    }

    private fun publish(rt: EngineRuntime, bridge: FfiEngineBridge, acts: List<EngineAction>) {
        rt._currentLevel.value = bridge.engine.currentLevel().toInt()
        rt._liveRules.value = bridge.engine.activeInstances().mapTo(mutableSetOf()) { it.ruleId }
        rt.colourProbes.value = bridge.engine.colourProbes().map { ColourProbe(it.ruleId, HexColor(it.colour), it.tolerance, it.minCoverage, DropRect(it.zoneX, it.zoneY, it.zoneW, it.zoneH)) }
        if (acts.isNotEmpty()) rt._actions.tryEmit(acts)
    }

    fun updateNotification() {
        if (!_state.value.running) return
        notification.post(NOTIFICATION_ID)
    }

    /** Builds the overlay once the app may draw over other apps; drops it when that is withdrawn. */
    fun refreshOverlayAttachment() {
        val allowed = android.provider.Settings.canDrawOverlays(this)
        if (allowed && overlay == null) {
            overlay = AppGraph.overlayFactory(this).also { it.debug.value = debugOverlayEnabled }
        } else if (!allowed && overlay != null) {
            overlay?.dispose()
            overlay = null
        }
    }

    /** TEST_EFFECT: shows [effect] over the whole screen for [TEST_EFFECT_MS], beside the engine's effects. */
    private fun testEffect(effect: String) {
        if (runtime == null) return
        refreshOverlayAttachment()
        val target = overlay ?: return
        val id = testInstance++
        target.onActions(listOf(EngineAction.StartEffect(id, effect, Scope.WholeScreen, null, Envelope(), SystemClock.elapsedRealtime() + TEST_EFFECT_MS, z = TEST_INSTANCE_BASE)))
        lifecycleScope.launch {
            delay(TEST_EFFECT_MS)
            target.onActions(listOf(EngineAction.StopEffect(id, 0)))
        }
    }

    override fun onDestroy() {
        if (runtime != null) endSession(SessionEnd.System)
        super.onDestroy()
    }
}

/** Why the last session ended. */
enum class SessionEnd { User, System, TestOver, AutoOff }
