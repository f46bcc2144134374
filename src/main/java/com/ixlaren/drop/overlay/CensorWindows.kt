/*
 * Hosts effect instances in their own overlay windows, one CensorWindowsSlot each, wrapping a
 * ComposeView. newSlot returns null until owner and recomposer are set, then ties the view to
 * them. add attaches the view as an application overlay sized by a WindowBox, relayout moves or
 * resizes it, and shift offsets the content inside it. Retired slots stay hidden in free, up to
 * FREE_CACHE of them, and any past that are removed and disposed. live maps instances to slots,
 * and when stats is set, relayout counts calls and report logs and resets the totals.
 */
package com.ixlaren.drop.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.effects.EffectContent
import android.graphics.Bitmap
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.effects.LocalEffectEndsAtMs
import com.ixlaren.drop.effects.LocalInstanceImage
import com.ixlaren.drop.effects.LocalOsdText
import com.ixlaren.drop.effects.LocalShutdownPress
import com.ixlaren.drop.effects.LocalUnlockInput
import com.ixlaren.drop.effects.UnlockInput
import kotlinx.coroutines.flow.StateFlow
import java.util.Locale
import kotlin.math.max

internal class CensorWindows(
    val context: Context,
    val windowManager: WindowManager,
    val frames: StateFlow<DetectionFrame?>,
    val clock: MutableFloatState,
    val resolveAsset: suspend (String) -> Bitmap?,
    internal val compositor: EffectCompositorState,
) {
    /**
     * Choreographer.getInstance returns the choreographer of the calling thread's looper, so the
     * lazy value is bound to whichever thread first reads it.
     */
    val choreographer: Choreographer by lazy { Choreographer.getInstance() }
    var vsyncPosted = false

    /**
     * The unlock callbacks below look slots up with the EffectInstance itself as key.
     * LinkedHashMap keeps iteration in insertion order.
     */
    val live = LinkedHashMap<Any, CensorWindowsSlot>()
    /**
     * Retired slots whose views stay hidden but still attached, filled at the tail by retire.
     */
    val free = ArrayDeque<CensorWindowsSlot>()

    /**
     * Set by shift whenever a slot's content offset really changes. Nothing in this class clears
     * it.
     */
    var moved = false

    var owner: OverlayLifecycleOwner? = null
    var recomposer: Recomposer? = null
    /**
     * Advanced only after a successful add, so each attached window gets a larger seq than the
     * ones attached before it.
     */
    private var nextSeq = 0L

    /**
     * While null, relayout skips its counting and report does nothing.
     */
    var stats: OverlayStats? = null

    /**
     * This first clears the flag, so another frame callback can be posted.
     */
    val onVsync: Choreographer.VsyncCallback = CensorWindowsVsyncCallback(this)

    /**
     * Draws one instance's effect inside a Box whose layer applies the slot's shift and the
     * instance's combined alpha. It passes per-instance values to EffectContent through
     * composition locals.
     */
    @Composable
    fun CensorWindowContent(instance: EffectInstance, typing: Boolean, shift: () -> IntOffset) {
        val frame = frames.collectAsState()
        // The state is read only when the lambda is called, so EffectContent gets the latest frame
        // at that moment rather than the one seen at composition.
        val frameNow = remember(frame) { { frame.value } }
        val spec = instance.spec
        val wholeScreen = instance.effectScope == Scope.WholeScreen
        // Whole-screen effects are not moved, so they get no offset.
        val offset = if (wholeScreen) null else remember(instance) { { instance.motion.offset(frame.value) } }
        val modifier = if (wholeScreen) {
            Modifier.fillMaxSize()
        } else {
            // Measures the content with the incoming constraints and places it at the top-left at
            // its own size, instead of filling the window.
            Modifier.layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                layout(placeable.width, placeable.height) { placeable.place(0, 0) }
            }
        }
        Box(
            modifier.graphicsLayer {
                // Read inside the layer block, so shift and alpha are taken whenever the layer
                // properties are evaluated. For example, an alpha of 0.5 with a verifyAlpha of 0.8
                // draws at 0.4.
                val moved = shift()
                alpha = instance.alpha.value * instance.verifyAlpha
                translationX = moved.x.toFloat()
                translationY = moved.y.toFloat()
            },
        ) {
            // Only answer covers get input hooks. Unlocking also publishes the compositor and
            // reports the id. Typing text marks the slot as typing, and the third hook hides the
            // keyboard. Both slot hooks do nothing once the instance is no longer in live.
            val unlockInput = if (spec is EffectSpec.AnswerCover) {
                UnlockInput(
                    { instance.unlock(); compositor.publish(); compositor.onUnlocked?.invoke(instance.id) },
                    { _: String -> live[instance]?.typing = true },
                    { live[instance]?.let { hideKeyboard(it) } },
                    typing,
                )
            } else {
                null
            }
            val shutdownPress = if (spec is EffectSpec.ScreenShutdown) {
                // Remembered per compositor so the provided function reference stays the same
                // across recompositions.
                remember(compositor) { compositor::unblockShutdown }
            } else {
                null
            }
            CompositionLocalProvider(
                LocalEffectEndsAtMs provides instance.endsAtMs,
                LocalInstanceImage provides instance.image,
                LocalShutdownPress provides shutdownPress,
                LocalUnlockInput provides unlockInput,
                LocalOsdText provides instance.osdText,
            ) {
                EffectContent(spec, offset, frameNow, clock, resolveAsset)
            }
        }
    }

    fun newSlot(): CensorWindowsSlot? {
        val owner = owner ?: return null
        val recomposer = recomposer ?: return null
        // The tree owners let Compose run in a window that has no activity. The shared recomposer
        // drives the composition, which is disposed when the owner is destroyed.
        val view = ComposeView(context)
        view.setViewTreeLifecycleOwner(owner)
        view.setViewTreeViewModelStoreOwner(owner)
        view.setViewTreeSavedStateRegistryOwner(owner)
        view.setParentCompositionContext(recomposer)
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(owner))
        val slot = CensorWindowsSlot(view)
        // Reads the slot's fields when composing, and draws nothing while the slot has no
        // instance.
        view.setContent {
            val instance = slot.instance
            if (instance != null) CensorWindowContent(instance, slot.typing) { slot.shift }
        }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            // A detached window can no longer hold the keyboard, so the typing mark is dropped.
            override fun onViewDetachedFromWindow(v: View) {
                slot.typing = false
            }
        })
        return slot
    }

    /** Shifts the content inside the window so the target box stays where it is, kept within the window. */
    fun shift(slot: CensorWindowsSlot, box: WindowBox, target: WindowBox) {
        // The offset is clamped so the target stays inside the box. With box x 100, w 300 and
        // target x 150, w 100, dx is 50 within 0..200. A target at x 80 gives 0. A box narrower
        // than the target allows only 0.
        val dx = (target.x - box.x).coerceIn(0, max(0, box.w - target.w))
        val dy = (target.y - box.y).coerceIn(0, max(0, box.h - target.h))
        val offset = IntOffset(dx, dy)
        // An unchanged offset returns early, so moved flags only real changes.
        if (slot.shift == offset) return
        slot.shift = offset
        moved = true
    }

    fun relayout(slot: CensorWindowsSlot, placed: WindowBox, causeMs: Long) {
        val start = System.nanoTime()
        val before = slot.placed
        slot.placed = placed
        // Marks the slot as waiting, with the request time and its cause, before asking the window
        // manager. Failures of the update are swallowed.
        slot.pending = true
        slot.askedNs = start
        slot.causeMs = causeMs
        runCatching { windowManager.updateViewLayout(slot.view, params(placed)) }
        val stats = stats ?: return
        val took = System.nanoTime() - start
        // The first relayout of a slot has no earlier box, so it counts as both. A call with an
        // identical box falls through and is counted as a resize.
        val repositioned = before == null || before.x != placed.x || before.y != placed.y
        val resized = before == null || before.w != placed.w || before.h != placed.h
        when {
            repositioned && resized -> stats.both++
            repositioned -> stats.moves++
            else -> stats.resizes++
        }
        stats.callNs += took
    }

    fun remove(slot: CensorWindowsSlot) {
        // Slots never attached, or already removed, are skipped.
        if (!slot.added) return
        // The keyboard is hidden first, while the view still has a window token.
        if (slot.typing) hideKeyboard(slot)
        // Cleared before removing, so a failed removal still leaves the slot marked as not
        // attached.
        slot.added = false
        runCatching { windowManager.removeViewImmediate(slot.view) }
            .onFailure { Log.w(TAG, "failed to remove a censor window", it) }
    }

    fun hideKeyboard(slot: CensorWindowsSlot) {
        // A view without a window token is not attached, and nothing is hidden.
        val token = slot.view.windowToken ?: return
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(token, 0)
    }

    fun params(box: WindowBox): WindowManager.LayoutParams = WindowManager.LayoutParams(
        box.w,
        box.h,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        // Only focusable windows take the keyboard.
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
            (if (box.focusable) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE),
        PixelFormat.TRANSLUCENT,
    ).apply {
        // With top-start gravity, box.x and box.y are offsets from the screen's top-left corner.
        gravity = Gravity.TOP or Gravity.START
        x = box.x
        y = box.y
        alpha = 1f
        // Focusable windows resize for the keyboard and ask for it to be shown. Other windows
        // leave it unchanged.
        softInputMode = if (box.focusable) {
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        } else {
            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
        }
        // Together with fitting no inset types, the window may cover cutouts and system bars
        // instead of being inset from them.
        layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        setFitInsetsTypes(0)
        title = "Sub Control censor"
    }

    fun add(slot: CensorWindowsSlot, box: WindowBox): Boolean {
        val view = slot.view
        return try {
            // The window comes up hidden, unshifted and not following.
            view.visibility = View.INVISIBLE
            slot.following = false
            slot.pending = false
            slot.shift = IntOffset.Zero
            slot.instance?.drawnOffset = Offset.Zero
            // addView can throw, for example without overlay permission. The slot then stays not
            // added, gets no seq and the call returns false.
            windowManager.addView(view, params(box))
            slot.added = true
            slot.seq = nextSeq++
            true
        } catch (cause: Exception) {
            Log.e(TAG, "failed to add a censor window", cause)
            false
        }
    }

    /** Keeps up to [FREE_CACHE] hidden slots for reuse; past that the window is removed and disposed. */
    fun retire(slot: CensorWindowsSlot) {
        // Clearing the instance makes the slot's content draw nothing.
        slot.instance = null
        val view = slot.view
        slot.following = false
        slot.pending = false
        slot.shift = IntOffset.Zero
        // With FREE_CACHE already held, the window is removed and its composition disposed, and
        // the slot is not kept.
        if (free.size >= FREE_CACHE) {
            remove(slot)
            view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            view.disposeComposition()
            return
        }
        // A cached slot keeps its window attached, only hidden.
        view.visibility = View.INVISIBLE
        free.addLast(slot)
    }

    /** Logs the window statistics about once a second and starts them over. */
    fun report(now: Long) {
        val stats = stats ?: return
        val draws = stats.draws
        // The first call starts the period.
        if (stats.sinceMs == 0L) stats.sinceMs = now
        // With sinceMs 5000, a call at 5800 returns, and one at 6100 logs over 1100 ms.
        if (now - stats.sinceMs < 1_000) return
        val windows = stats.updates
        // A period with no updates, relayouts or frames only restarts the timer and logs nothing.
        if (windows == 0 && stats.moves + stats.resizes + stats.both == 0 && stats.vsyncs == 0) {
            stats.sinceMs = now
            return
        }
        // Nanoseconds shown as milliseconds, and a mean that is 0 over nothing.
        val ms = { ns: Long -> String.format(Locale.ROOT, "%.2f", ns / 1_000_000.0) }
        // Integer means: for example, an ageMs of 250 over 4 aged updates shows 62.
        val mean = { total: Long, count: Int -> if (count == 0) 0L else total / count }
        val elapsed = now - stats.sinceMs
        val perWindow = draws.values.maxOrNull() ?: 0
        val windowTotal = draws.values.sum()
        val text = "windows: $windows updates (content ${mean(stats.ageMs, stats.aged)} ms old) in $elapsed ms; " +
            "relayouts ${stats.moves} move ${stats.resizes} resize ${stats.both} both, " +
            "calls ${ms(stats.callNs)} ms, run after ${ms(mean(stats.runNs, stats.ran))} ms (max ${ms(stats.maxRunNs)}), " +
            "update to run ${mean(stats.causeMs, stats.caused)} ms (max ${stats.maxCauseMs}); " +
            "follow ${stats.vsyncs} frames, ${ms(mean(stats.followNs, stats.vsyncs))} ms each, " +
            "span ${ms(mean(stats.spanNs, stats.spans))} ms (max ${ms(stats.maxSpanNs)}), " +
            "drawn ${"%.0f".format(Locale.ROOT, if (stats.ahead == 0) 0f else stats.aheadMs / stats.ahead)} ms ahead, " +
            "shown ${mean(stats.presentMs, stats.vsyncs)} ms after the frame; " +
            "draws per window ${mean(windowTotal.toLong(), draws.size)} (max $perWindow) over ${draws.size}"
        // Every counter is zeroed only after the text is built, so the next period starts at now.
        stats.sinceMs = now
        stats.updates = 0
        stats.aged = 0
        stats.ageMs = 0
        stats.moves = 0
        stats.resizes = 0
        stats.both = 0
        stats.callNs = 0
        stats.ran = 0
        stats.runNs = 0
        stats.maxRunNs = 0
        stats.caused = 0
        stats.causeMs = 0
        stats.maxCauseMs = 0
        stats.vsyncs = 0
        stats.followNs = 0
        stats.spans = 0
        stats.spanNs = 0
        stats.maxSpanNs = 0
        stats.presentMs = 0
        stats.ahead = 0
        stats.aheadMs = 0f
        draws.clear()
        Log.d(TAG, text)
    }

    companion object {
        /** Spare slots kept for reuse. */
        const val FREE_CACHE = 4

        const val TAG = "DropOverlay"

        /** The box a window should be moved to, or null when it can stay as it is. */
        fun wanted(
            following: Boolean,
            laneBox: WindowBox,
            snap: WindowBox,
            amount: CoverMotion,
            before: Boolean,
            stage: WindowBox,
        ): WindowBox? = if (following) {
            // A following window stays put while stage holds both the lane box and the snap box.
            // Otherwise it goes to roomyBox for the lane box and the motion's velocity.
            if (stage.holds(laneBox) && stage.holds(snap)) null
            else roomyBox(laneBox, amount.velocity)
        } else {
            // A window that is not following moves to the lane box when that box differs from
            // stage and either before is set or stage does not hold it.
            if (laneBox != stage && (before || !stage.holds(laneBox))) laneBox else null
        }

        /** Whether the slot's window follows its region effect at [now]. */
        fun CensorWindowsSlot.follows(now: Long): Boolean {
            val instance = instance ?: return false
            // Only attached windows of region-scope instances can follow.
            if (!added || instance.effectScope != Scope.Region) return false
            // Checked in order: following always wins, then typing, then a hidden view blocks.
            // Otherwise the window follows while the motion's fade at now is above 0.
            return when {
                following -> true
                typing -> false
                view.visibility != View.VISIBLE -> false
                instance.motion.fade(now) > 0f -> true
                else -> false
            }
        }
    }
}
