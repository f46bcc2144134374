/*
 * Implements one two-argument function reference that dispatches on classId to many unrelated
 * targets. The receiver is cast to the target's owner, and p1 and p2 are cast to its arguments.
 * For suspend targets, p2 is the caller's Continuation and the call is started with
 * startCoroutineUninterceptedOrReturn. The caller therefore gets either the result or the
 * suspension marker, and a suspended call resumes that continuation later. Other cases return the
 * call's own value, or Unit.
 */
package com.ixlaren.drop

import androidx.compose.foundation.`BackgroundNode$getOutline$1`
import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnableItem
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.invalidateSemantics
import androidx.compose.ui.node.observeReads
import androidx.compose.ui.platform.AndroidComposeView
import androidx.startup.StartupException
import androidx.work.`CoroutineWorker$startWork$1`
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.data.EffectLibraryImpl
import com.ixlaren.drop.ffi.FfiSessionBridge
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.online.DropApiExec2
import com.ixlaren.drop.online.FriendsRepository
import com.ixlaren.drop.online.control.ControlOwnerAct
import com.ixlaren.drop.online.control.ControlTarget
import com.ixlaren.drop.online.control.ControlViewer
import com.ixlaren.drop.push.PushTokens
import com.ixlaren.drop.toys.MoverSource
import com.ixlaren.drop.toys.ToyController
import com.ixlaren.drop.toys.ToyKind
import com.ixlaren.drop.toys.toFfi
import com.ixlaren.drop.ui.control.ControlViewModel
import com.ixlaren.drop.ui.control.ControlViewModelEndViewer1
import com.ixlaren.drop.ui.market.MarketViewModel
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.internal.JsonElementMarker
import uniffi.drop_ffi.FfiMover
import uniffi.drop_ffi.FfiMoverSource

// kotlin function references
class BootstrapOnline6(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    sig: String,
    flags: Int,
    extraFlags: Int,
    private val classId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, sig, flags, extraFlags), Function2<Any?, Any?, Any?> {
    /**
     * Each classId fixes the receiver type and the meaning of p1 and p2. A mismatched pairing
     * fails with ClassCastException at the first cast, and any id not listed falls into the final
     * else branch.
     */
    @Suppress("UNCHECKED_CAST", "USELESS_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? = when (classId) {
        0 -> {
            val tokens = receiver as PushTokens
            val token = p1 as String
            // If unregister suspends, the marker is returned now and the result goes to p2 later;
            // otherwise the result is returned directly.
            suspend { tokens.unregister(token) }.startCoroutineUninterceptedOrReturn(p2 as Continuation<Any?>)
        }
        // Ids 7 and 11 run the same body, fetching the image for key p1 through the view model's
        // repo.
        7 -> {
            val repo = (receiver as MarketViewModel).repo
            val key = p1 as String
            suspend { repo.fetchImage(key) }.startCoroutineUninterceptedOrReturn(p2 as Continuation<Any?>)
        }
        11 -> {
            val repo = (receiver as MarketViewModel).repo
            val key = p1 as String
            suspend { repo.fetchImage(key) }.startCoroutineUninterceptedOrReturn(p2 as Continuation<Any?>)
        }
        // Focus changed: notify, pin or unpin, report bounds and emit the focus interactions.
        1 -> {
            val previous = p1 as FocusState
            val current = p2 as FocusState
            val node = receiver as FocusableNode
            // A detached node ignores the change and still returns Unit, leaving its pin, bounds
            // and interactions untouched.
            if (node.isAttached) {
                val focused = (current as FocusStateImpl).isFocused
                // Only a real flip acts: previous and current both focused, or both unfocused,
                // produce no callback or emission.
                if (focused != (previous as FocusStateImpl).isFocused) {
                    node.onFocusChange?.invoke(focused)
                    if (focused) {
                        node.coroutineScope.launch(block = `CoroutineWorker$startWork$1`(node, null, 3))
                        val ref = Ref.ObjectRef<LazyLayoutPinnableItem?>()
                        // Whatever the block stores in ref is pinned and kept as pinnedHandle, so
                        // the unfocus branch can release that same item.
                        node.observeReads(`BackgroundNode$getOutline$1`(ref, node, 2))
                        val pinnable = ref.element
                        pinnable?.pin()
                        node.pinnedHandle = pinnable
                        val coordinates = node.globalLayoutCoordinates
                        // Bounds are reported only while coordinates exist and their tail is still
                        // attached.
                        if (coordinates != null && coordinates.tail.isAttached) {
                            node.focusedBoundsObserver?.onFocusBoundsChanged(node.globalLayoutCoordinates)
                        }
                    } else {
                        // The handle is cleared after release so a later unfocus cannot release it
                        // twice, and the observer is told there are no bounds.
                        node.pinnedHandle?.release()
                        node.pinnedHandle = null
                        node.focusedBoundsObserver?.onFocusBoundsChanged(null)
                    }
                    node.invalidateSemantics()
                    val interactionSource = node.interactionSource
                    if (interactionSource != null) {
                        // A pending Focus is closed with Unfocus before any new Focus, so the
                        // source always sees them paired; the new one is stored for the next flip.
                        val previousFocus = node.focusedInteraction
                        if (previousFocus != null) {
                            node.emitWithFallback(interactionSource, FocusInteraction.Unfocus(previousFocus))
                            node.focusedInteraction = null
                        }
                        if (focused) {
                            val focus = FocusInteraction.Focus()
                            node.emitWithFallback(interactionSource, focus)
                            node.focusedInteraction = focus
                        }
                    }
                }
            }
            Unit
        }
        // p2 may be any Number and is converted to Long before the lock check for session p1.
        3 -> (receiver as FfiSessionBridge).isLocked(p1 as Session, (p2 as Number).toLong())
        10 -> {
            val library = receiver as EffectLibraryImpl
            val id = p1 as String
            suspend { library.assetPath(id) }.startCoroutineUninterceptedOrReturn(p2 as Continuation<Any?>)
        }

        2 -> (receiver as AndroidComposeView).onRequestFocusForOwner(p1 as FocusDirection?, p2 as Rect?)
        12 -> (receiver as FriendsRepository).setAllowTrigger(p1 as String, p2 as Boolean)
        // Viewer p1 and flag p2 are wrapped in ControlViewModelEndViewer1 and passed to the
        // model's run method; this branch returns Unit whatever run returns.
        8 -> {
            val model = receiver as ControlViewModel
            model.run(ControlViewModelEndViewer1(model, p1 as ControlViewer, p2 as Boolean, null))
            Unit
        }

        // The owner's panel moved a toy level: clamp it to 0-100 and set it live
        // on the hub as "you".
        9 -> (receiver as ToyController).run {
            // p2 is truncated to Int, so 150.7 becomes 150 and is clamped to 100 below.
            val level = (p2 as Number).toInt()
            // With no engine the call returns before arm, so nothing is armed or sent.
            val engine = engine ?: return@run
            arm()
            val percent = level.coerceIn(0, 100)
            // Falls back to "You" when reach or account is null or the username is empty.
            val who = reach?.account?.username.orEmpty().ifEmpty { "You" }
            // The ordinal of MoverSource.You picks the FFI source; an ordinal above 4 throws
            // StartupException.
            val moverSource = when (MoverSource.You.ordinal) {
                0 -> FfiMoverSource.YOU
                1 -> FfiMoverSource.FRIEND
                2 -> FfiMoverSource.LINK
                3 -> FfiMoverSource.DISCORD
                4 -> FfiMoverSource.PUPPY_CLICKER
                else -> throw StartupException()
            }
            engine.hub.setLive(
                (p1 as ToyKind).toFfi(),
                percent.coerceIn(0, 100).toUByte(),
                FfiMover("you", who, moverSource),
            )
        }

        in 4..5 -> when (classId) {
            4 -> {
                val repo = receiver as MarketRepository
                val id = p1 as String
                val c = p2 as Continuation<Any?>
                // The fetch for id p1 runs on Dispatchers.IO, and the caller's continuation
                // receives its result.
                suspend { withContext(Dispatchers.IO, DropApiExec2(id, repo, null, 8)) }
                    .startCoroutineUninterceptedOrReturn(c)
            }
            else -> {
                val on = p1 as JsonObject
                // Both outcomes are refusals: 409 when ControlOwnerAct.on finds a value in p1, and
                // 400 with bad_act when it returns null.
                if (ControlOwnerAct.on(on) != null) ControlOwnerAct.refuse(409, "public_failed", "their phone app has no public sessions") else ControlOwnerAct.refuse(400, "bad_act", "on must be true or false")
            }
        }

        6 -> {
            val target = receiver as ControlTarget
            val id = p1 as String
            suspend { target.stateFrame(id) }.startCoroutineUninterceptedOrReturn(p2 as Continuation<Any?>)
        }
        // A required element whose type is nullable is marked as an unmarked null.
        else -> {
            val descriptor = p1 as SerialDescriptor
            val index = (p2 as Number).toInt()
            val marker = receiver as JsonElementMarker
            // Optional elements are never marked. A required String? element sets the flag and
            // returns true, while a required String returns false.
            val unmarkedNull = !descriptor.isElementOptional(index) && descriptor.getElementDescriptor(index).isNullable
            marker.isUnmarkedNull = unmarkedNull
            unmarkedNull
        }
    }
}
