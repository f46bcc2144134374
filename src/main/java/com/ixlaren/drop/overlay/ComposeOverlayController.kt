package com.ixlaren.drop.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.core.service.EngineGateway
import com.ixlaren.drop.toys.renderTemplate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import com.ixlaren.drop.core.model.toSpec
import com.ixlaren.drop.core.model.withKnobs
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.data.CreatorSeals
import com.ixlaren.drop.data.EffectLibraryImpl
import com.ixlaren.drop.data.renderedSpec
import com.ixlaren.drop.effects.usesClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The service's overlay: the engine's effect actions go to the [compositor]; region effects get
 * TYPE_APPLICATION_OVERLAY windows of their own (through [windows]), whole-screen effects, the
 * flash and the control banner share one full-screen window drawing [OverlayContent].
 */
class ComposeOverlayController(val context: Context) {
    val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + mainHandler.asCoroutineDispatcher() + AndroidUiFrameClock(Choreographer.getInstance()))

    /** The latest captured frame, read by the layers that sample the screen. */
    val frames = MutableStateFlow<DetectionFrame?>(null)

    /** Seconds of the shared effect timeline; it runs while a shown effect reads it. */
    val clock = mutableFloatStateOf(0f)
    val fps = mutableFloatStateOf(0f)
    val debug = mutableStateOf(false)
    var captureSize = 0L
    var disposed = false
        private set

    private val library = EffectLibraryImpl(context.filesDir, context.contentResolver, Dispatchers.IO)

    /** The effect library as last read; the built-ins until the user's effects are loaded. */
    @Volatile private var effects: List<DropEffectFile> = EffectLibraryImpl.BUILT_INS

    /** Decodes an effect asset by name; null when it is missing or unreadable. */
    val resolveAsset: suspend (String) -> Bitmap? = { name ->
        library.assetPath(name)?.let { path -> withContext(Dispatchers.IO) { BitmapFactory.decodeFile(path) } }
    }

    internal val compositor = EffectCompositorState(scope, { want, _ -> Dressing(dress(want)) }, renderTemplate) { id, template ->
        // Rendered by the live engine with the text the instance matched; failures keep the template.
        EngineGateway.runtime?.live?.takeIf { '{' in template }?.let { runCatching { it.engine.renderStartedText(id.toULong(), template) }.getOrNull() } ?: template
    }

    private val windowManager: WindowManager = context.getSystemService(WindowManager::class.java)!!
    private val owner = OverlayLifecycleOwner()
    private val recomposer = Recomposer(scope.coroutineContext)
    internal val windows = CensorWindows(context, windowManager, frames, clock, resolveAsset, compositor)
    private var main: ComposeView? = null

    init {
        owner.lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        windows.owner = owner
        windows.recomposer = recomposer
        scope.launch { recomposer.runRecomposeAndApplyChanges() }
        scope.launch { library.effects.collect { effects = it } }
        scope.launch { AppGraph.settingsRepository.settings.collect { highRiskDisabled = it.disableHighRiskEffects } }
        scope.launch { AppGraph.profileRepository.effectOverrides.collect { overrides = it } }
        // The right answer ends the cover's instance in the engine.
        compositor.onUnlocked = { EngineGateway.runtime?.stopInstance(it) }
        scope.launch {
            snapshotFlow { compositor.windowPlan(false) }.collect { plan ->
                windows.sync(plan)
                showMain(plan.mainVisible)
            }
        }
        scope.launch {
            // The clock only ticks while a shown effect reads it.
            snapshotFlow { compositor.visible.any { !it.blank && usesClock(it.spec) } }.collectLatest { live ->
                if (!live) return@collectLatest
                val start = withFrameMillis { it }
                while (true) withFrameMillis { clock.floatValue = (it - start) / 1000f }
            }
        }
    }

    /** Whether the accessibility setting keeps high-risk effects off the screen, as last read. */
    @Volatile private var highRiskDisabled = false

    /** The active profile's saved effect looks, as last read. */
    @Volatile private var overrides: Map<String, JsonElement> = emptyMap()

    /**
     * The effect named by the engine, with the profile's saved look and its style knobs applied
     * (gated while high-risk effects are disabled, [HighRiskFx]); a black bar when the library has
     * no such effect.
     */
    private fun dress(want: SpecWithEnvelope): EffectSpec =
        effects.firstOrNull { it.name == want.name }?.let {
            val stored = (overrides[it.name] ?: overrides[EffectIds.toDesktop(it.name)]) as? JsonObject
            CreatorSeals.renderedSpec(it, stored, highRiskDisabled, want.style)
        } ?: EffectSpec.BlackBar()

    /** Applies a batch of engine actions on the main thread. */
    fun onActions(actions: List<EngineAction>) {
        if (disposed) return
        if (Looper.myLooper() == mainHandler.looper) compositor.onActions(actions)
        else mainHandler.post { if (!disposed) compositor.onActions(actions) }
    }

    private fun showMain(visible: Boolean) {
        val view = main
        if (visible && view == null) {
            val surface = ComposeView(context)
            surface.setViewTreeLifecycleOwner(owner)
            surface.setViewTreeViewModelStoreOwner(owner)
            surface.setViewTreeSavedStateRegistryOwner(owner)
            surface.setParentCompositionContext(recomposer)
            surface.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(owner))
            surface.setContent { OverlayContent(compositor, frames, clock, resolveAsset) }
            runCatching { windowManager.addView(surface, mainParams()) }.onSuccess { main = surface }
        } else if (!visible && view != null) {
            main = null
            runCatching { windowManager.removeViewImmediate(view) }
        }
    }

    /** The shared surface covers the screen and lets touches through. */
    private fun mainParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        setFitInsetsTypes(0)
        title = "Sub Control overlay"
    }

    /** Removes every window and stops the compositions. */
    fun dispose() {
        if (disposed) return
        disposed = true
        showMain(false)
        windows.live.values.forEach { windows.remove(it) }
        windows.free.forEach { windows.remove(it) }
        owner.destroy()
        recomposer.cancel()
        scope.cancel()
    }
}

/**
 * Brings the windows in line with [plan]: instances no longer planned give their window back,
 * planned ones get a window at their box (added, or moved when the box changed and the window is
 * not following its cover on its own), shown or hidden as planned. Starts the vsync follow loop
 * when a window follows a moving cover.
 */
internal fun CensorWindows.sync(plan: WindowPlan) {
    val wanted = plan.windows.filterIsInstance<WindowPlacement>()
    val keep = wanted.mapTo(HashSet()) { it.instance }
    for ((key, slot) in live.entries.toList()) {
        if (key in keep) continue
        live.remove(key)
        slot.heir?.let { retire(it) }
        slot.spare?.let { retire(it) }
        slot.heir = null
        slot.spare = null
        retire(slot)
    }
    for (placement in wanted) {
        val instance = placement.instance
        val box = placement.bounds?.let { coverBox(it, placement.focusable) }
            ?: WindowBox(0, 0, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true, placement.focusable)
        val slot = live[instance] ?: (free.removeFirstOrNull() ?: newSlot() ?: continue)
        slot.instance = instance
        slot.typing = placement.focusable
        slot.cover = box
        if (!slot.added) {
            if (!add(slot, box)) {
                retire(slot)
                continue
            }
            slot.placed = box
        } else if (slot.placed != box && !slot.following) {
            relayout(slot, box, SystemClock.elapsedRealtime())
        }
        live[instance] = slot
        slot.view.visibility = if (placement.visible) View.VISIBLE else View.INVISIBLE
    }
    val now = SystemClock.elapsedRealtime()
    if (!vsyncPosted && live.values.any { with(CensorWindows) { it.follows(now) } }) {
        vsyncPosted = true
        choreographer.postVsyncCallback(onVsync)
    }
}
