package com.ixlaren.drop.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.nsfw.NsfwModelStore
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.ui.rules.editor.defaultTriggerFor
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.service.DropService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings screen state: NSFW capture model, profile tuning, Chaster and
 * online account, capture-service status and a mic test.
 */
class SettingsViewModel : ViewModel() {
    private val repo = AppGraph.settingsRepository
    private val profileRepo = AppGraph.profileRepository
    private val online = AppGraph.onlineStore

    val settings = repo.settings.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.Settings())

    val profile = profileRepo.profile.stateIn(viewModelScope, SharingStarted.Eagerly, Profile())
    val profileSummary = combine(
        profileRepo.profilesMeta,
        profileRepo.activeProfileId,
    ) { meta, activeId ->
        meta.firstOrNull { it.id == activeId }?.title.orEmpty()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /** Which NSFW detector model is configured. */
    val selectedNsfwModel = settings.map { s -> s.nsfwModel }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "nudenet")

    private val stores = MutableStateFlow<Map<NsfwModel, NsfwModelStore>>(
        NsfwModel.entries.associateWith { freshStore(it) },
    )

    /** State of the selected model's store. */
    val nsfwModelState = combine(
        selectedNsfwModel,
        stores,
    ) { id, map ->
        val model = NsfwModel.fromPref(id)
        // getValue cannot fail because stores has an entry for every model; unknown ids fall back
        // to the default model, as the pages and the capture read them.
        map.getValue(model)
    }.flatMapLatest { store -> store.state }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ModelState.Missing)

    /** States per model. */
    val modelStates = stores.flatMapLatest { map ->
        combine(map.map { (m, s) -> s.state.map { st -> m to st } }) { pairs -> pairs.toMap() }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    init {
        // Started eagerly like the other flows; the value itself is not kept.
        selectedNsfwModel.map { it == "nudenet" }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    }

    // The page writes it into Settings; it is read back from there.
    val nsfwClearAfterMisses = settings.map { it.nsfwClearAfterMisses ?: 0 }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val trackSmoothingMs = profile.map { it.trackSmoothingMs }.stateIn(viewModelScope, SharingStarted.Eagerly, 50L)

    fun downloadModel(modelId: String) {
        val model = NsfwModel.entries.firstOrNull { it.id == modelId } ?: return
        val store = stores.value.getValue(model)
        viewModelScope.launch { store.ensure() }
    }

    /** Chaster: linked status. */
    val chasterLinked = AppGraph.chaster.state.map { it.linked }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val onlineState = online.state.stateIn(viewModelScope, SharingStarted.Eagerly, OnlineStore.OnlineState())

    // Capture-service power and lock state.
    val powerOn = DropService.state.map { it.running }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val lockedUntilMs = DropService.state.map { (it.session.lock as? LockPolicy.UntilTime)?.unixMs }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** A 400×120 rect centred on the current screen, falling back to 1080×2400. */
    fun centerRect(): DropRect {
        val state = DropService.state.value
        val w = if (state.screenWidth > 0) state.screenWidth.toFloat() else 1080f
        val h = if (state.screenHeight > 0) state.screenHeight.toFloat() else 2400f
        // On the fallback 1080×2400 screen this gives left 340, top 1140.
        return DropRect(w / 2f - 200f, h / 2f - 60f, 400f, 120f)
    }

    fun update(transform: (SettingsRepository.Settings) -> SettingsRepository.Settings) {
        viewModelScope.launch { repo.update(transform) }
    }

    // Setters the settings pages call; each writes one stored field.
    /** Stores the picked option (0 = follow the display), not the rate it resolves to. */
    fun setFps(option: Int, resolvedHz: Int) = update { it.copy(captureFpsLimit = option) }
    fun setCaptureFpsLimit(v: Int) = update { it.copy(captureFpsLimit = v) }
    fun setSpeechProcessing(v: String) = update { it.copy(speechProcessing = v) }
    fun setCaptureCamera(v: String) = update { it.copy(blinkCamera = v) }
    fun setUiFont(v: String) = update { it.copy(uiFont = v) }
    fun setBoldText(on: Boolean) = update { it.copy(uiFontWeight = if (on) 700 else 400) }
    fun setReduceMotion(on: Boolean) = update { it.copy(disableAnimations = on) }
    fun setDebugOverlay(on: Boolean) = update { it.copy(debugOverlay = on) }
    fun setAutoUpdates(on: Boolean) = update { it.copy(autoUpdates = on) }
    fun setDisableAnimations(on: Boolean) = update { it.copy(disableAnimations = on) }
    fun setStartOnBoot(on: Boolean) = update { it.copy(startOnBoot = on) }
    fun setBlinkCamera(v: String) = update { it.copy(blinkCamera = v) }
    fun setBlinkSensitivity(v: Int) = update { it.copy(blinkSensitivity = v) }
    fun setSpeechEnabled(on: Boolean) = update { it.copy(speechEnabled = on) }
    fun setAudioOutEnabled(on: Boolean) = update { it.copy(audioOutEnabled = on) }
    fun setBlinkEnabled(on: Boolean) = update { it.copy(blinkEnabled = on) }
    fun setBenchmark(on: Boolean) = update { it.copy(benchmark = on) }
    fun setNsfwProcessing(v: String) = update { it.copy(nsfwProcessing = v) }
    fun setOcrResolution(v: String) = update { it.copy(ocrResolution = v) }
    fun setOcrCoverUnread(on: Boolean) = update { it.copy(ocrCoverUnread = on) }
    fun setTextEnabled(on: Boolean) = update { it.copy(textEnabled = on) }
    fun setNsfwEnabled(on: Boolean) = update { it.copy(nsfwEnabled = on) }
    fun setOpenShockCooldownMs(ms: Long) = update { it.copy(openShockCooldownMs = ms) }
    fun setIntifaceEnabled(on: Boolean) = update { it.copy(intifaceEnabled = on) }
    fun setOpenShockEnabled(on: Boolean) = update { it.copy(openShockEnabled = on) }
    fun setAutoLock(on: Boolean) = update { it.copy(autoLock = on) }
    fun setLockDurationMs(ms: Long) = update { it.copy(lockDurationMs = ms) }
    fun setAddTimeOnRepeat(on: Boolean) = update { it.copy(addTimeOnRepeat = on) }
    fun setForfeitEnabled(on: Boolean) = update { it.copy(forfeitEnabled = on) }
    fun setForfeitGapMs(ms: Long) = update { it.copy(forfeitGapMs = ms) }
    fun setForfeitBumpMs(ms: Long) = update { it.copy(forfeitBumpMs = ms) }
    fun setForfeitCapMs(ms: Long) = update { it.copy(forfeitCapMs = ms) }
    fun setPunishmentOnTimeout(on: Boolean) = update { it.copy(punishmentOnTimeout = on) }
    fun setChasterMinGapMs(ms: Long) = update { it.copy(chasterMinGapMs = ms) }
    fun setChasterMaxPerHourMs(ms: Long) = update { it.copy(chasterMaxPerHourMs = ms) }
    fun setChasterForfeitAllowed(on: Boolean) = update { it.copy(chasterForfeitAllowed = on) }
    fun setChasterForfeitHours(hours: Float) = update { it.copy(chasterForfeitHours = hours) }
    fun setChasterForfeitShock(on: Boolean) = update { it.copy(chasterForfeitShock = on) }
    fun setChasterForfeitShockIntensity(v: Int) = update { it.copy(chasterForfeitShockIntensity = v) }

    /** Smoothing is a profile field, so it goes to the active profile. */
    fun setTrackSmoothingMs(ms: Long) {
        viewModelScope.launch { profileRepo.save(profileRepo.current().copy(trackSmoothingMs = ms)) }
    }

    /** Re-reads which model files are on disk; a running download keeps its store. */
    fun refreshNsfwModelState() {
        stores.value = stores.value.mapValues { (m, s) -> if (s.state.value is ModelState.Downloading) s else freshStore(m) }
    }

    fun downloadNsfwModel() = downloadModel(NsfwModel.fromPref(selectedNsfwModel.value).id)

    override fun onCleared() {
        micJob?.cancel()
    }

    // Mic test: a 5-second live level meter plus a "heard" flag (16 kHz mono
    // PCM16). Samples are only measured, never stored.
    private var micJob: kotlinx.coroutines.Job? = null
    private val _micLevel = MutableStateFlow(0f)
    val micLevel: StateFlow<Float> = _micLevel.asStateFlow()
    private val _micHeard = MutableStateFlow(false)
    val micHeard: StateFlow<Boolean> = _micHeard.asStateFlow()
    private val _micTesting = MutableStateFlow(false)
    val micTesting: StateFlow<Boolean> = _micTesting.asStateFlow()

    @android.annotation.SuppressLint("MissingPermission")
    fun startMicTest() {
        // A second start while a test is running or still winding down is ignored, so only one
        // recorder is open at a time.
        if (micJob?.isCompleted == false) return
        _micHeard.value = false
        _micTesting.value = true
        micJob = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val sr = 16_000
                    val min = android.media.AudioRecord.getMinBufferSize(
                        sr, android.media.AudioFormat.CHANNEL_IN_MONO,
                        android.media.AudioFormat.ENCODING_PCM_16BIT,
                    )
                    // Zero or a negative error code means this rate and format are unsupported.
                    if (min <= 0) return@withContext
                    val rec = try {
                        android.media.AudioRecord(
                            android.media.MediaRecorder.AudioSource.MIC, sr,
                            android.media.AudioFormat.CHANNEL_IN_MONO,
                            android.media.AudioFormat.ENCODING_PCM_16BIT, min * 2,
                        )
                    } catch (e: SecurityException) {
                        // Without mic permission the test ends quietly, and the outer finally
                        // clears the testing flag.
                        return@withContext
                    }
                    // A record that failed to initialise still holds native resources, so it is
                    // released before giving up.
                    if (rec.state != android.media.AudioRecord.STATE_INITIALIZED) {
                        rec.release()
                        return@withContext
                    }
                    // The read buffer holds min shorts, which is min*2 bytes, matching the record
                    // buffer size passed above.
                    val buf = ShortArray(min)
                    try {
                        rec.startRecording()
                        val deadline = System.currentTimeMillis() + 5_000
                        // Checking isActive lets onCleared stop the loop after the current read
                        // instead of running out the 5 seconds.
                        while (isActive && System.currentTimeMillis() < deadline) {
                            val n = rec.read(buf, 0, buf.size)
                            if (n > 0) {
                                var sum = 0.0
                                for (i in 0 until n) {
                                    // Maps a signed 16-bit sample into the range -1 to just under
                                    // 1.
                                    val v = buf[i] / 32768.0
                                    sum += v * v
                                }
                                // RMS of the chunk scaled by 6 and capped at 1; for example, RMS
                                // 0.05 gives 0.3, which counts as heard, and any RMS of at least
                                // about 0.042 reaches the 0.25 threshold.
                                val level = kotlin.math.min(1.0, kotlin.math.sqrt(sum / n) * 6.0).toFloat()
                                _micLevel.value = level
                                if (level >= 0.25f) _micHeard.value = true
                            }
                        }
                    } finally {
                        // stop can throw if recording never started; runCatching makes sure
                        // release still runs.
                        runCatching { rec.stop() }
                        rec.release()
                    }
                }
            } finally {
                // Runs on every exit path, including early returns and cancellation, so the UI
                // never stays in testing mode.
                _micTesting.value = false
                _micLevel.value = 0f
            }
        }
    }

    /** Ends a running mic test (the page left, or Stop). */
    fun stopMicTest() {
        micJob?.cancel()
    }

    /** What the mic test's sound classifier named; the phone has none, so it names nothing. */
    val soundLabels: List<String> = emptyList()

    /** A condition row's tap: turns its detector ([kind], e.g. "speech", "blink") on. */
    fun setDetector(kind: String) {
        DetectorKind.entries.firstOrNull { it.name.equals(kind, ignoreCase = true) }?.turnOn?.let(::update)
    }

    /** A condition row's New rule: a rule with a fresh [kind] trigger (no steps yet) on the current level. */
    fun duplicateTrigger(kind: String) {
        viewModelScope.launch {
            val p = profileRepo.current()
            val index = DropService.state.value.currentLevel
            val rule = Rule(id = java.util.UUID.randomUUID().toString(), trigger = defaultTriggerFor(kind, Trigger.Manual, emptyList()), steps = emptyList())
            profileRepo.save(p.copy(levels = p.levels.mapIndexed { i, l -> if (i == index) l.copy(rules = l.rules + rule) else l }))
        }
    }

    private fun freshStore(model: NsfwModel): NsfwModelStore {
        // The model matching the app-wide store reuses that instance so both share one state, and
        // every other model gets its own store.
        AppGraph.nsfwModelStore.let { if (it.model == model) return it }
        return NsfwModelStore(AppGraph.modelsDir, model)
    }
}
