package com.ixlaren.drop.overlay

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import com.ixlaren.drop.core.capture.ActiveEffectMask
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.core.model.LabelledCensorSpec
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.neutral
import com.ixlaren.drop.core.model.revealsContent
import com.ixlaren.drop.effects.isOpaqueCover
import com.ixlaren.drop.online.control.ControlBanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.hypot

/**
 * State of one effect compositor: its live effect instances and the regions and flags
 * published from them.
 *
 * @param renderText expands `{var}` tokens in OSD templates.
 */
internal class EffectCompositorState(
    val scope: CoroutineScope,
    private val resolveEffect: (SpecWithEnvelope, EffectInstance) -> Dressing,
    private val renderText: (String) -> String,
    private val renderStartedText: (Long, String) -> String,
) : ActiveEffectMask {

    val flashAllowed: suspend () -> Boolean = { true }

    /** True while a flash, or a whole-screen effect that hides the content, is live. */
    private val _wholeScreenActive = MutableStateFlow(false)
    override val wholeScreenActive: StateFlow<Boolean> = _wholeScreenActive

    /** Regions under region-scoped effects that hide what is beneath them. */
    private val _coverRegions = MutableStateFlow<List<DropRect>>(emptyList())
    val coverRegions: StateFlow<List<DropRect>> = _coverRegions

    /** Whether any live effect draws from the screen content under it (blurs, filters, distortions). */
    private val _frameReadersVisible = MutableStateFlow(false)
    val frameReadersVisible: StateFlow<Boolean> = _frameReadersVisible

    /** Regions of live region-scoped effects, plus the control banner, to mask out. */
    private val _maskedRegions = MutableStateFlow<List<DropRect>>(emptyList())
    override val maskedRegions: StateFlow<List<DropRect>> = _maskedRegions

    /** The live effects and the current flash. */
    private val _liveInstances = MutableStateFlow<List<LiveOverlayInstance>>(emptyList())
    val liveInstances: StateFlow<List<LiveOverlayInstance>> = _liveInstances

    private var staleJob: Job? = null
    private var displaySize: IntSize? = null

    var bannerRect: Rect? = null
    var controlBanner: ControlBanner? by mutableStateOf(null)
    var revealJob: Job? = null
    var flashJob: Job? = null
    var flashStartedMs = 0L
    var nextStartOrder = 0L

    /** The current flash, shown one at a time from [flashQueue]. */
    var flash: EngineAction.Flash? by mutableStateOf(null)
    val flashQueue = ArrayDeque<EngineAction.Flash>()

    /** Resolves the instance's look once and republishes; an instance resolved already keeps its own. */
    private fun EffectInstance.ensureDressing(
        resolve: (SpecWithEnvelope, EffectInstance) -> Dressing,
        style: JsonObject?,
        env: Envelope,
    ) {
        if (resolved) return
        spec = resolve(SpecWithEnvelope(effectName, style, env), this).spec
        // An on-screen display fills its template from the engine's variables, again as they change.
        (spec as? EffectSpec.OnScreenDisplay)?.let { osdTemplate = it.text; osdText = renderStartedText(id, it.text) }
        resolved = true
        publish()
    }

    /** Shows the queued flashes one at a time, each for its duration; skipped while not allowed. */
    private suspend fun runNextFlash() {
        while (true) {
            val next = flashQueue.removeFirstOrNull() ?: break
            if (!flashAllowed()) continue
            flash = next
            flashStartedMs = SystemClock.elapsedRealtime()
            publish()
            delay(next.durationMs)
            flash = null
            publish()
        }
    }

    /** Drawn region of this instance, as a [DropRect]. */
    private fun EffectInstance.publicCoverRegion(): DropRect {
        // Example: region (10, 20, 110, 70) with a zero offset gives DropRect(10, 20, 100, 50), as
        // x, y, width, height.
        val rect = region.translate(drawnOffset)
        return DropRect(
            rect.left,
            rect.top,
            rect.right - rect.left,
            rect.bottom - rect.top,
        )
    }

    internal fun onDisplaySize(size: IntSize) {
        val old = displaySize
        displaySize = size
        // The first size only records it; only a later, different size marks every instance stale
        // until its next region update.
        if (old != null && old != size) {
            staleJob?.cancel()
            // A pending stale pass from an earlier size change is cancelled so passes do not pile
            // up.
            staleJob = scope.launch {
                instances.values.forEach { it.stale = true }
            }
        }
    }

    var onUnlocked: ((Long) -> Unit)? = null

    /** Live-instance id reported for the current window flash. */
    private var flashInst = 1L shl 60

    // region live instances
    /** The live instances by id. */
    internal val instances = LinkedHashMap<Long, EffectInstance>()

    /** Per-instance reveal state, dropped together with its instance. */
    internal val reveal = RevealDriver()

    /** Compose snapshot of the live instances, in insertion order. */
    internal var visible: List<EffectInstance> by mutableStateOf(emptyList())

    fun add(
        id: Long,
        scope: Scope,
        env: Envelope,
        region: Rect,
        z: Long,
        endsAtMs: Long?,
        effect: String,
        image: Bitmap?,
    ): EffectInstance {
        // A reused id replaces the old instance, which keeps its start order; its answer box is
        // closed here.
        val old = instances.remove(id)
        old?.answerBox?.close()
        reveal.remove(id)
        // Keeping the old start order holds a replaced instance in its place among equal z values
        // in drawOrder.
        val startOrder = old?.startOrder ?: nextStartOrder++
        val inst = EffectInstance(id, scope, env, region, z, endsAtMs, startOrder, effect, image)
        instances[id] = inst
        this.scope.launch { inst.runEnter(env) }
        return inst
    }
    // endregion

    // region actions
    /** Applies the engine's actions to the overlay state, then republishes. */
    fun onActions(actions: List<EngineAction>) {
        // An empty batch changes nothing and skips publishing; otherwise all actions apply first
        // and publish runs once at the end.
        if (actions.isEmpty()) return
        for (a in actions) {
            when (a) {
                is EngineAction.StartEffect -> {
                    // A missing region gives Rect.Zero; the engine's x, y, w, h become left, top,
                    // right, bottom.
                    val region = a.region?.let { Rect(it.x, it.y, it.x + it.w, it.y + it.h) }
                        ?: Rect.Zero
                    val inst = add(a.instance, a.scope, a.envelope, region, a.z, a.endsAtMs, a.effect, null)
                    // The engine-extracted match text for this instance.
                    inst.matchedText = a.matchedText
                    // The dressing resolves after add returns, so the instance is published before
                    // its look is known.
                    scope.launch { inst.ensureDressing(resolveEffect, a.style, a.envelope) }
                }

                is EngineAction.UpdateEffectRegion -> instances[a.instance]?.let { inst ->
                    val r = a.region
                    val nx = r.x
                    val ny = r.y
                    inst.region = Rect(nx, ny, nx + r.w, ny + r.h)
                    // Estimates the cover's velocity from consecutive sightings, timed by their
                    // detection stamps or, lacking one, by arrival minus the last measured lag.
                    val m = inst.motion
                    val now = SystemClock.elapsedRealtime()
                    val sinceMs = a.sinceMs
                    // The lag is measured only from stamped sightings and reused for unstamped
                    // ones, so an unstamped sighting is assumed to be as late as the last stamped
                    // one.
                    if (a.atMs > 0) m.lagMs = now - a.atMs
                    val doneMs = if (a.atMs > 0) a.atMs else now - m.lagMs
                    val prevMs = m.atMs
                    // Long.MIN_VALUE in atMs marks a motion record with no timed sighting yet, so
                    // the first update only seeds position and stamp.
                    val first = prevMs == Long.MIN_VALUE
                    var behindMs = if (first) 0L else doneMs - prevMs
                    // After a long gap, a frame taken mid-span is timed from the span's start.
                    val midSpan = !first && behindMs > 100 && sinceMs > 0 && prevMs <= sinceMs && sinceMs < doneMs
                    // Example: previous stamp at 1000, span started at 1150, this frame done at
                    // 1200; the step is timed over 50 ms instead of 200.
                    if (midSpan) behindMs = doneMs - sinceMs
                    if (first || behindMs > 100) {
                        // No usable previous sighting: the motion is unknown.
                        m.velocity = Offset.Zero
                        m.stepX = Float.NaN
                        m.stepY = Float.NaN
                    } else if (behindMs >= 15) {
                        val span = behindMs.toFloat()
                        // Velocity is in pixels per millisecond: 40 px over 20 ms gives 2.
                        val dx = (nx - m.x) / span
                        val dy = (ny - m.y) / span
                        // A mid-span step has no previous step to agree with, so each axis is kept
                        // only within 0.25 to 6 px/ms and zeroed otherwise.
                        fun ok(step: Float): Boolean = abs(step) in 0.25f..6f
                        val v = if (midSpan) {
                            Offset(if (ok(dx)) dx else 0f, if (ok(dy)) dy else 0f)
                        } else {
                            Offset(CoverMotion.agreed(m.stepX, dx), CoverMotion.agreed(m.stepY, dy))
                        }
                        // Below this speed the step is treated as noise, not travel.
                        m.velocity = if (hypot(v.x, v.y) < 0.02f) Offset.Zero else v
                        m.stepX = dx
                        m.stepY = dy
                    }
                    // Position always follows the newest sighting, even when the gap was too short
                    // or too long to time a step.
                    m.x = nx; m.y = ny
                    // Sightings too close together to time a step leave the last stamp in place.
                    if (first || behindMs >= 15) m.atMs = doneMs
                    m.arrivedMs = now
                    inst.stale = false
                }

                is EngineAction.UpdateEffectText -> instances[a.instance]?.let {
                    it.matchedText = a.source
                }

                is EngineAction.StopEffect -> stop(a.instance, a.decayMs)

                // Flashes are queued and shown one at a time by a single runner coroutine.
                is EngineAction.Flash -> {
                    flashQueue.addLast(a)
                    // At most one runner drains the queue; a new one starts only when none exists
                    // or the last has finished.
                    if (flashJob == null || flashJob?.isActive != true) {
                        flashJob = scope.launch { runNextFlash() }
                    }
                }

                is EngineAction.VarChanged -> {
                    // Only templates holding the changed token, such as "{score}", are
                    // re-rendered.
                    val token = "{${a.name}}"
                    instances.values
                        .forEach { inst ->
                            val t = inst.osdTemplate
                            if (t != null && token in t) inst.osdText = renderText(t)
                        }
                }

                // Not visual; nothing to do here.
                is EngineAction.PlayAudio, is EngineAction.StopAudio,
                EngineAction.StopAllAudio, is EngineAction.LevelChanged,
                is EngineAction.OpenShock, is EngineAction.Buttplug, is EngineAction.ButtplugEnd, is EngineAction.ChasterAddTime,
                is EngineAction.SendNotification ->
                    Unit
            }
        }
        publish()
    }

    /**
     * The draw order of the visible instances: ascending `z`, start order across ties. A derived
     * state, so reading it in the draw re-runs only when the instances change.
     */
    internal val drawOrder: State<Array<EffectInstance>> = derivedStateOf {
        visible.toTypedArray()
            .apply {
                sortWith(Comparator { a, b -> if (a.z != b.z) a.z.compareTo(b.z) else a.startOrder.compareTo(b.startOrder) })
            }
    }

    /**
     * The instances drawn in windows of their own: the region effects and the answer covers (whose
     * window takes the keyboard); other whole-screen effects share the main one.
     */
    internal val windowed: State<Set<Long>> = derivedStateOf { visible.filter { it.effectScope == Scope.Region || it.spec is EffectSpec.AnswerCover }.mapTo(HashSet()) { it.id } }

    fun publish() {
        visible = instances.values.toList()
        publishRegions()
        val fs = flash
        _wholeScreenActive.value =
            fs != null ||
                instances.values.any { it.effectScope == Scope.WholeScreen && !it.spec.revealsContent && !it.blank }
        // Effects that draw from the content under them: censor blurs, non-neutral filters,
        // distortions and the blur-under options.
        _frameReadersVisible.value = instances.values.any { inst ->
            val s = inst.spec
            val needsFrame = when (s) {
                is LabelledCensorSpec ->
                    s.style == CensorStyle.Blur || s.style == CensorStyle
                        .Glitch || s.style == CensorStyle.Static

                is FilterSpec ->
                    !s.neutral

                is EffectSpec.Glitch, is EffectSpec.Pixelate, is EffectSpec.Blur,
                is EffectSpec.ChromaticAberration, is EffectSpec.Vhs, is EffectSpec.Scramble,
                is EffectSpec.DoubleVision, is EffectSpec.Heartbeat -> true

                is EffectSpec.Locked -> s.blurUnder

                is EffectSpec.Countdown -> s.blurUnder
                is EffectSpec.AnswerCover -> s.blur > 0f
                else -> false
            }
            // Blank instances never need the frame, whatever their spec.
            needsFrame && !inst.blank
        }
        // Live effects only: no lifetime effects, none past their exit, plus the current flash.
        _liveInstances.value =
            visible
                .filter {
                    // Ids below zero are the lifetime effects and are never listed.
                    it.id >= 0 && it.phase != EffectInstance.Phase.Exit &&
                        it.spec !is EffectSpec.Passive
                }
                .map { LiveOverlayInstance(it.id, it.effectName, it.startedMs, it.endsAtMs) }
                .let { list ->
                    if (fs != null) {
                        // The flash is reported under the fixed flashInst id, ending its duration
                        // after it started; stopInstance matches on that id.
                        list + LiveOverlayInstance(
                            flashInst,
                            "flash_card",
                            flashStartedMs,
                            flashStartedMs + fs.durationMs,
                        )
                    } else {
                        list
                    }
                }
    }

    /** Whether a region-scoped effect with this spec hides what is under it. */
    private fun coversRegion(spec: EffectSpec): Boolean =
        when (spec) {
            is LabelledCensorSpec -> spec.style != CensorStyle.CautionTape
            is EffectSpec.Pixelate, is EffectSpec.Blur, is EffectSpec.Glitch,
            is EffectSpec.ChromaticAberration, is EffectSpec.Vhs, is EffectSpec.Scramble -> true
            else -> isOpaqueCover(spec)
        }

    internal fun publishRegions() {
        // The control banner's rect rides along while the banner is shown.
        _maskedRegions.value =
            instances.values
                .filter {
                    it.effectScope == Scope.Region &&
                        !it.spec.revealsContent && !it.blank
                }
                .map { it.publicCoverRegion() }
                .let { region -> bannerRect?.takeIf { controlBanner != null }?.let { region + DropRect(it.left, it.top, it.right - it.left, it.bottom - it.top) } ?: region }
        // Unlike maskedRegions, these count only specs that hide the content, so caution tape is
        // masked but not listed as a cover.
        _coverRegions.value =
            instances.values
                .filter { it.effectScope == Scope.Region && coversRegion(it.spec) && !it.blank }
                .map { it.publicCoverRegion() }
    }

    /** Start one tracked instance of a stored image overlay. */
    fun startImageInstance(
        id: Long,
        image: Bitmap,
        endsAtMs: Long,
    ) {
        val env = Envelope()
        val instance = add(
            id = id,
            scope = Scope.WholeScreen,
            env = env,
            region = Rect.Zero,
            z = 0x30000000,
            endsAtMs = endsAtMs,
            effect = "image_overlay",
            image = image,
        )
        instance.spec = EffectSpec.ImageOverlay()
        instance.resolved = true
        publish()
        scope.launch {
            // An end time already past gives a zero delay, so the instance stops at once.
            val delayMs = (endsAtMs - SystemClock.elapsedRealtime()).coerceAtLeast(0)
            delay(delayMs)
            // The id may have been reused by add before the timer fires; the identity check keeps
            // this timer from stopping the newer instance.
            if (instances[id] === instance) {
                stop(id, env.decayMs)
                publish()
            }
        }
    }

    fun stop(
        id: Long,
        decayMs: Long,
    ) {
        val inst = instances[id] ?: return
        // Stopping is idempotent: a second stop during the exit fade neither restarts nor shortens
        // it.
        if (inst.phase == EffectInstance.Phase.Exit) return
        inst.phase = EffectInstance.Phase.Exit
        scope.launch {
            try {
                // Censors, screen shutdowns and glitch images vanish at once; other fades are
                // clamped to ten minutes.
                val decay =
                    if (inst.spec is LabelledCensorSpec || inst.spec is EffectSpec.ScreenShutdown ||
                        inst.spec is GlitchImageSpec
                    ) {
                        0
                    } else {
                        decayMs.coerceIn(0, 600_000L).toInt()
                    }
                inst.alpha.fadeTo(0f, decay)
            } catch (e: CancellationException) {
                // An interrupted fade still removes the instance, unless this job was cancelled.
                ensureActive()
            }
            // Same identity rule: if the id was reused during the fade, the new instance stays.
            if (instances[id] === inst) {
                instances.remove(id)
                inst.answerBox?.close()
                reveal.remove(id)
                publish()
            }
        }
    }

    /**
     * The shutdown card's button: each live screen shutdown stands aside for its unblock seconds,
     * then blocks again.
     */
    fun unblockShutdown() {
        val now = SystemClock.elapsedRealtime()
        val shut = instances.values.filter { it.spec is EffectSpec.ScreenShutdown && it.phase != EffectInstance.Phase.Exit }
        if (shut.isEmpty()) return
        for (inst in shut) {
            reveal.mValues[inst.id] = now + (inst.spec as EffectSpec.ScreenShutdown).unblockSeconds * 1_000L
            inst.revealed = true
        }
        publish()
        revealJob?.cancel()
        revealJob = scope.launch {
            while (reveal.mValues.isNotEmpty()) {
                delay((reveal.mValues.values.min() - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
                val at = SystemClock.elapsedRealtime()
                reveal.mValues.entries.removeAll { (id, until) -> (until <= at).also { over -> if (over) instances[id]?.revealed = false } }
                publish()
            }
        }
    }

    /**
     * Clear one live instance, including image overlays and the current flash. Unknown ids are
     * ignored.
     */
    fun stopInstance(id: Long) {
        // The flash id is honoured only while a flash is shown; otherwise it falls through as an
        // unknown id.
        if (flash != null && id == flashInst) {
            flashJob?.cancel()
            flash = null
            flashJob = null
            // Cancelling the runner would strand the queue, so a new runner is started for any
            // flashes still waiting.
            if (flashQueue.isNotEmpty()) flashJob = scope.launch { runNextFlash() }
            publish()
            return
        }
        val instance = instances[id] ?: return
        stop(id, instance.envelope.decayMs)
        publish()
    }
}
