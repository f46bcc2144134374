/*
 * Runs nineteen unrelated coroutine bodies from one suspend-lambda class, and the kind fixed at
 * construction picks the branch. The bodies cover REST calls and uploads, WebSocket-relayed API
 * requests, toy-burst logging, screen-capture wiring and teardown, effect toggling, profile,
 * friend and asset actions, a debounced field commit, and Compose text, gesture, scroll and
 * recomposer routines. invoke calls create, which copies the payload fields into a fresh instance,
 * and then starts invokeSuspend with a successful Unit. Each branch stores label 1 before its
 * suspending call and reads or rethrows the result on resume. path and target also carry values
 * across suspensions, so their meaning varies by kind.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package com.ixlaren.drop.online

import android.content.Context
import android.util.Log
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.ContentInViewNode
import androidx.compose.foundation.gestures.PressGestureScopeImpl
import androidx.compose.foundation.gestures.ScrollableKt
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.gestures.`TapGestureDetectorKt$detectTapAndPress$2$1`
import androidx.compose.foundation.gestures.UpdatableAnimationState
import androidx.compose.foundation.relocation.BringIntoViewRequesterImpl
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.foundation.text.`CoreTextFieldKt$CoreTextField$2$1$1`
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.TextFieldDelegateKt
import androidx.compose.foundation.text.TextLayoutResultProxy
import androidx.compose.foundation.text.handwriting.StylusHandwriting_androidKt
import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.foundation.text.input.internal.`AndroidLegacyPlatformTextInputServiceAdapter$startInput$2$1$request$1`
import androidx.compose.foundation.text.input.internal.LegacyAdaptingPlatformTextInputModifierNode
import androidx.compose.foundation.text.input.internal.LegacyPlatformTextInputServiceAdapter_androidKt
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.CompositionImpl
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NeverEqualPolicy
import androidx.compose.runtime.ProduceStateScopeImpl
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.`Recomposer$runRecomposeAndApplyChanges$2`
import androidx.compose.runtime.State
import androidx.compose.runtime.external.kotlinx.collections.immutable.PersistentSet
import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.persistentOrderedSet.Links
import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.persistentOrderedSet.PersistentOrderedSet
import androidx.compose.runtime.external.kotlinx.collections.immutable.internal.EndOfChain
import androidx.compose.runtime.saveable.`ListSaverKt$listSaver$1`
import androidx.compose.runtime.snapshots.`GlobalSnapshot$1`
import androidx.compose.runtime.snapshots.`Snapshot$Companion$$ExternalSyntheticLambda0`
import androidx.compose.runtime.snapshots.SnapshotKt
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.node.`LayoutNodeDrawScope$record$1`
import androidx.compose.ui.platform.AndroidPlatformTextInputSession
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.datastore.core.`DataStoreImpl$data$1`
import androidx.startup.StartupException
import androidx.work.impl.StartStopTokens
import androidx.work.impl.model.RawWorkInfoDao_Impl
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.capture.ScreenCaptureSource
import com.ixlaren.drop.core.engine.EngineRuntime
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.getSetRef
import com.ixlaren.drop.core.model.withEnabled
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.data.`EffectLibraryImpl$special$$inlined$map$1`
import com.ixlaren.drop.data.`JsonFileStore$values$1`
import com.ixlaren.drop.data.MediaAssets
import com.ixlaren.drop.data.`MediaAssets$import$2$1`
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.effects.`ControllableFx$$ExternalSyntheticLambda0`
import com.ixlaren.drop.effects.`GlitchImageLayerKt$GlitchImageLayer$images$2$1$1`
import com.ixlaren.drop.online.control.ControlLogEntry
import com.ixlaren.drop.online.control.ControlOwner
import com.ixlaren.drop.online.control.ControlToys
import com.ixlaren.drop.overlay.ComposeOverlayController
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.service.`DropService$beginCapture$3$1$3$3`
import com.ixlaren.drop.service.`DropService$beginCapture$3$1$3$4`
import com.ixlaren.drop.service.ServiceControlHost
import com.ixlaren.drop.toys.ToyKind
import com.ixlaren.drop.ui.`MainViewModel$special$$inlined$map$1`
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.onboarding.`OnboardingKt$OnboardingFlow$9$1$2`
import com.ixlaren.drop.ui.onboarding.PickRowKt
import com.ixlaren.drop.ui.rules.LiftDraft
import com.ixlaren.drop.ui.rules.`ManualTabKt$ManualTab$2$1$5$1$1$1`
import com.ixlaren.drop.ui.rules.RulesViewModel
import com.ixlaren.drop.ui.rules.editor.verbTag
import com.ixlaren.drop.ui.rules.liftRule
import com.ixlaren.drop.ui.rules.ruleAt
import com.ixlaren.drop.ui.rules.uniqueSequenceName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.JobKt
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.TimeoutCoroutine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowKt
import kotlinx.coroutines.flow.ReadonlyStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.StateFlowImpl
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// Suspend-lambda state machine shared by several call sites; [kind] selects which block runs.
class DropApiCallContinuation : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Resume state for the running branch. 0 means not yet started, 1 means resumed after the
     * first suspending call, and 2 (kind 13 only) means resumed after the settings update. Any
     * other value makes the branch throw IllegalStateException.
     */
    @JvmField
    var label: Int = 0

    /**
     * Branch selector read by both create and invokeSuspend. The dedicated constructors fix it to
     * 2, 9, 15, 16 or 18, while the generic constructors take it as an argument.
     */
    @JvmField
    val kind: Int

    /**
     * path and target are the two mutable payload slots. For some kinds they receive the invoke
     * argument (target for kinds 1, 2 and 5, path for kinds 6 and 7). Several branches also
     * overwrite them to keep values across a suspension: kind 6 parks its Job and disposable here,
     * kind 7 moves its producer, kind 13 its iterator, and kind 15 its status state.
     */
    @JvmField
    var path: Any? = null

    /**
     * token, method and body hold each kind's remaining inputs and never change after
     * construction. Their real types are recovered by casts inside each branch, so a caller
     * passing the wrong type fails only when that branch runs.
     */
    @JvmField
    val token: Any?

    @JvmField
    val method: Any?

    @JvmField
    val body: Any?

    @JvmField
    var target: Any? = null

    /**
     * Builds a kind-2 instance for tap-and-press detection. The pointer scope goes to path; the
     * press callback, tap callback and press scope go to token, method and body. target stays null
     * until create stores the invoke argument there.
     */
    constructor(
        pointerScope: PointerInputScope?,
        pressAction: Function3<*, *, *, *>?,
        tapAction: Function1<*, *>?,
        pressScope: PressGestureScopeImpl?,
        continuation: Continuation<Any?>?
    ) : super(2, continuation) {
        kind = 2
        path = pointerScope
        token = pressAction
        method = tapAction
        body = pressScope
    }

    /**
     * Kind-10 body: waits five seconds, then drops the burst from the shared bursts map and logs
     * the level change. The log entry is written only when the burst's from and to differ. For a
     * burst from 20 to 60 on a toy labelled X, the message reads "X 20 to 60%". It is stamped with
     * unixMs, attributed to the owner's via, name and viewer id, and recorded under the owner's
     * control session.
     */
    private fun noteMoveStep(result: Result<Any?>): Any? {
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            result.getOrThrow()
        } else {
            result.getOrThrow()
            // label is set before the delay so the resumed call skips the wait. If the coroutine
            // is cancelled during the delay, getOrThrow rethrows on resume and nothing is removed
            // or logged.
            label = 1
            if (JobKt.delay(5000L, this) === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        val toys = target as ControlToys
        val bursts = toys.bursts
        val key = body as Pair<*, *>
        val burst = path as ControlToys.Burst
        // The identity check and the removal happen under the map's monitor. A newer burst stored
        // under the same key during the wait therefore stays in the map.
        synchronized(bursts) {
            if (toys.bursts[key] === burst) {
                toys.bursts.remove(key)
            }
        }
        val moved = path as ControlToys.Burst
        if (moved.from != moved.to) {
            val controls = target as ControlToys
            val owner = token as ControlOwner
            controls.sink.record(
                ControlLogEntry(
                    (controls.unixMs.invoke() as Number).toLong(),
                    "toys",
                    owner.via,
                    owner.name,
                    "${(method as ToyKind).label} ${moved.from} to ${moved.to}%",
                    owner.viewerId
                ),
                owner.controlSessionId
            )
        }
        return Unit
    }

    /**
     * Copies this instance's payload into a fresh one for a new run, picking the constructor whose
     * field layout the branch expects. The value argument becomes target for kinds 1, 2 and 5 and
     * path for kinds 6 and 7; every other kind ignores it. Kinds 6, 7, 13, 15 and 16 are rebuilt
     * through constructors that leave target null, so no parked state from an earlier run is
     * carried over.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val created: DropApiCallContinuation = when (kind) {
            0 -> DropApiCallContinuation(target, path, token, method, body, continuation, 0)
            1 -> {
                val next = DropApiCallContinuation(path, token, method, body, continuation, 1)
                next.target = value
                next
            }
            2 -> {
                val next = DropApiCallContinuation(
                    path as PointerInputScope?,
                    token as Function3<*, *, *, *>?,
                    method as Function1<*, *>?,
                    body as PressGestureScopeImpl?,
                    continuation
                )
                next.target = value
                next
            }
            3 -> DropApiCallContinuation(target, path, token, method, body, continuation, 3)
            4 -> DropApiCallContinuation(target, path, token, method, body, continuation, 4)
            5 -> {
                val next = DropApiCallContinuation(path, token, method, body, continuation, 5)
                next.target = value
                next
            }
            6 -> {
                val next = DropApiCallContinuation(token, method, body, continuation, 6)
                next.path = value
                next
            }
            7 -> {
                val next = DropApiCallContinuation(token, method, body, continuation, 7)
                next.path = value
                next
            }
            8 -> DropApiCallContinuation(target, path, token, method, body, continuation, 8)
            // The kind-9 constructor's parameter order differs from the field order. The fields
            // are passed as requestName, requestId, socket, request and payload, so they land back
            // in path, token, target, method and body.
            9 -> DropApiCallContinuation(
                path as String?,
                token as String?,
                target as WebSocket?,
                method as Request?,
                body as JsonObject?,
                continuation
            )
            10 -> DropApiCallContinuation(target, path, token, method, body, continuation, 10)
            11 -> DropApiCallContinuation(target, path, token, method, body, continuation, 11)
            12 -> DropApiCallContinuation(target, path, token, method, body, continuation, 12)
            13 -> DropApiCallContinuation(path, token, method, body, continuation, 13)
            14 -> DropApiCallContinuation(target, path, token, method, body, continuation, 14)
            // Fields are handed back in the dedicated constructor's parameter order (repository,
            // friend id, status, busy). That constructor puts them back into the same slots.
            15 -> DropApiCallContinuation(
                token as FriendsRepository?,
                path as String?,
                method as MutableState<*>?,
                body as MutableState<*>?,
                continuation
            )
            // Same pattern for kind 16: model, level id, rule id and callback go back to method,
            // path, token and body.
            16 -> DropApiCallContinuation(
                method as RulesViewModel?,
                path as String?,
                token as String?,
                body as `ManualTabKt$ManualTab$2$1$5$1$1$1`?,
                continuation
            )
            17 -> DropApiCallContinuation(target, path, token, method, body, continuation, 17)
            else -> DropApiCallContinuation(
                path as String?,
                target as MutableState<*>?,
                token as MutableState<*>?,
                method as MutableState<*>?,
                body as MutableState<*>?,
                continuation
            )
        }
        // The cast only narrows the static type; the instance built above is returned.
        return created as Continuation<Unit>
    }

    /**
     * Called when the lambda is invoked. Each call creates a fresh instance, so one template can
     * be started many times without sharing label or slot state. The new instance is then run from
     * label 0.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val created = create(p1, p2 as Continuation<*>) as DropApiCallContinuation
        if (kind == 5) {
            // The input session never completes normally, so the caller always sees a suspension.
            created.invokeSuspend(Result.success(Unit))
            return COROUTINE_SUSPENDED
        }
        return created.invokeSuspend(Result.success(Unit))
    }

    /**
     * Dispatches on kind and runs that branch's state machine. A branch returns
     * COROUTINE_SUSPENDED when its awaited call suspends. The coroutine machinery later calls this
     * method again with the awaited result, and label tells the branch to skip its setup.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            // Kind 0: a JSON API call. The URL is baseUrl plus "/api/v1" plus path, so path "/me"
            // with method "GET" and a null body gives a body-less GET to baseUrl/api/v1/me. The
            // Authorization header is added only for a non-null, non-empty bearer token.
            0 -> {
                val bearer = token as String?
                val api = target as DropApi
                val outcome: Any?
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    outcome = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val builder = Request.Builder()
                    builder.url(api.baseUrl + "/api/v1" + (path as String?))
                    builder.header("User-Agent", "DropApp/0.1 (drop android)")
                    builder.header("Accept", "application/json")
                    if (bearer != null && bearer.length != 0) {
                        builder.header("Authorization", "Bearer " + bearer)
                    }
                    // A null payload sends no body. Otherwise the object's string form is sent
                    // with DropApi.JSON_TYPE.
                    val json = body as JsonObject?
                    builder.method(
                        method as String,
                        if (json != null) json.toString().toRequestBody(DropApi.JSON_TYPE) else null
                    )
                    val http = api.http
                    val request = builder.build()
                    label = 1
                    // The request runs on Dispatchers.IO through DropApi$exec$2 with the shared
                    // api.http client. Whatever comes back, including COROUTINE_SUSPENDED, is
                    // returned unchanged, and on resume label 1 hands back the delivered result.
                    outcome = JobKt.withContext(Dispatchers.IO, `DropApi$exec$2`(http, request, null, 0), this)
                }
                return outcome
            }
            // Kind 1: seeds animationState with the scroll delta computed from node and spec, then
            // calls animateToZero on it. The two callbacks passed to animateToZero are built from
            // node, job, the scroll scope and spec.
            1 -> {
                val spec = method as BringIntoViewSpec
                val node = token as ContentInViewNode
                val animationState = path as UpdatableAnimationState
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // target holds the scroll scope that create took from the invoke argument.
                    val scrollScope = target as `ScrollingLogic$nestedScrollScope$1`
                    animationState.value = ContentInViewNode.`_access$calculateScrollDelta`(node, spec)
                    val job = body as Job
                    val onFrame = `LayoutNodeDrawScope$record$1`(node, job, scrollScope, 1)
                    val afterFrame = `RealConnection$connectTls$1`(node, animationState, spec, 1)
                    label = 1
                    if (animationState.animateToZero(onFrame, afterFrame, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Kind 2: builds the tap-and-press detector from the coroutine scope in target, the
            // two callbacks and the press scope. It then hands the detector to awaitEachGesture on
            // the pointer scope in path.
            2 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val scope = target as CoroutineScope
                    val pointerScope = path as PointerInputScope
                    val gesture = `TapGestureDetectorKt$detectTapAndPress$2$1`(
                        scope,
                        token as Function3<*, *, *, *>,
                        method as Function1<*, *>,
                        body as PressGestureScopeImpl,
                        null
                    )
                    label = 1
                    if (ScrollableKt.awaitEachGesture(pointerScope, gesture, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Kind 3: collects a snapshotFlow over the MutableState in path. The collector is
            // built from the field state, input service, selection manager and IME options.
            // _access$endInputSession runs on fieldState on every exit path: when collection
            // finishes, throws during setup, or resumes with a failure.
            3 -> {
                val fieldState = target as LegacyTextFieldState
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    try {
                        result.getOrThrow()
                    } catch (e: Throwable) {
                        BasicTextKt.`_access$endInputSession`(fieldState)
                        throw e
                    }
                } else {
                    result.getOrThrow()
                    try {
                        val flow = AnchoredGroupPath.snapshotFlow(
                            `CoreTextFieldKt$CoreTextField$2$1$1`(0, path as MutableState<*>)
                        )
                        val collector = `OnboardingKt$OnboardingFlow$9$1$2`(
                            fieldState,
                            token as TextInputService,
                            method as TextFieldSelectionManager,
                            body as ImeOptions,
                            2
                        )
                        label = 1
                        if (flow.collect(collector, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } catch (e: Throwable) {
                        BasicTextKt.`_access$endInputSession`(fieldState)
                        throw e
                    }
                }
                BasicTextKt.`_access$endInputSession`(fieldState)
                return Unit
            }
            // Kind 4: brings the cursor into view. The selection's max end is mapped into
            // transformed text. An offset inside the text uses that character's box, an offset at
            // the end uses the preceding character's box, and empty text uses a rectangle 1 wide
            // and one default line tall. For "abc" with an identity mapping and the cursor at 3,
            // offset 3 is not below length 3, so the box of index 2 is used.
            4 -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val requester = target as BringIntoViewRequesterImpl
                    val fieldValue = path as TextFieldValue
                    val textDelegate = (token as LegacyTextFieldState).textDelegate
                    val layoutResult = (method as TextLayoutResultProxy).value
                    val mapping = body as OffsetMapping
                    // label is set before the offset work, which cannot suspend. bringIntoView is
                    // therefore the only call that can resume this branch at label 1.
                    label = 1
                    val transformedOffset = mapping.originalToTransformed(fieldValue.selection.max)
                    val boundingBox: Rect
                    if (transformedOffset < layoutResult.layoutInput.text.text.length) {
                        boundingBox = layoutResult.getBoundingBox(transformedOffset)
                    } else if (transformedOffset != 0) {
                        boundingBox = layoutResult.getBoundingBox(transformedOffset - 1)
                    } else {
                        // Lower 32 bits of the packed size hold the height of one line of default text.
                        val height = (TextFieldDelegateKt.`computeSizeForDefaultText$default`(
                            textDelegate.style,
                            textDelegate.density,
                            textDelegate.fontFamilyResolver
                        ) and 0xffffffffL).toInt().toFloat()
                        boundingBox = Rect(0.0f, 0.0f, 1.0f, height)
                    }
                    if (requester.bringIntoView(boundingBox, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Kind 5: starts a platform text-input session for the node. The optional callback in
            // token receives the request before the request becomes the adapter's currentRequest.
            // Any exception from starting the session or from the resumed result clears
            // currentRequest before it propagates.
            5 -> {
                val adapter = method as AndroidLegacyPlatformTextInputServiceAdapter
                val session = path as AndroidPlatformTextInputSession
                if (label == 0) {
                    result.getOrThrow()
                    val scope = target as CoroutineScope
                    // The object built from session.view is shared by the request and by the
                    // stylus coroutine launched below.
                    val inputMethodManager = StartStopTokens(session.view)
                    val node = body as LegacyAdaptingPlatformTextInputModifierNode
                    val request = LegacyTextInputMethodRequest(
                        session.view,
                        `AndroidLegacyPlatformTextInputServiceAdapter$startInput$2$1$request$1`(node),
                        inputMethodManager
                    )
                    // The extra coroutine is launched only when stylus handwriting is supported.
                    // It is launched in the invoke-argument scope, so it is a child of that scope
                    // rather than of this call.
                    if (StylusHandwriting_androidKt.isStylusHandwritingSupported) {
                        JobKt.`launch$default`(
                            scope,
                            null,
                            `SimpleActor$offer$2`(adapter, inputMethodManager, null, 11),
                            3
                        )
                    }
                    (token as Function1<Any?, Any?>?)?.invoke(request)
                    adapter.currentRequest = request
                    try {
                        label = 1
                        // The return value of startInputMethod is not inspected; once the call
                        // returns, this branch always reports suspension.
                        session.startInputMethod(request, this)
                        return COROUTINE_SUSPENDED
                    } catch (e: Throwable) {
                        adapter.currentRequest = null
                        throw e
                    }
                } else {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    try {
                        result.getOrThrow()
                        // This path throws whether the resumed result is a success or a failure.
                        // The catch clears currentRequest before the exception leaves.
                        throw StartupException()
                    } catch (e: Throwable) {
                        adapter.currentRequest = null
                        throw e
                    }
                }
            }
            // Kind 6: runs a Recomposer's recompose loop under this coroutine's Job. Setup
            // registers the job as runnerJob, installs a global-snapshot apply observer, adds the
            // recomposer info to the shared running set and invalidates every known composition.
            // It then runs the frame loop in coroutineScope. After the observer is registered,
            // teardown runs whether the loop ends normally or with an exception, and any failure
            // is rethrown afterwards.
            6 -> {
                val job: Job
                val unregister: `Snapshot$Companion$$ExternalSyntheticLambda0`
                var failure: Throwable? = null
                if (label == 0) {
                    result.getOrThrow()
                    job = JobKt.getJob((path as CoroutineScope).coroutineContext)
                    val recomposer = token as Recomposer
                    // The three checks reject a recomposer that was closed with a cause, one in
                    // ShuttingDown or a state ordered before it, or one that already has a runner.
                    // Each throws before anything is registered, so none of them needs cleanup.
                    synchronized(recomposer.stateLock) {
                        val closeCause = recomposer.closeCause
                        if (closeCause != null) {
                            throw closeCause
                        }
                        if ((recomposer._state.value as Recomposer.State)
                                .compareTo(Recomposer.State.ShuttingDown) <= 0
                        ) {
                            throw IllegalStateException("Recomposer shut down")
                        }
                        if (recomposer.runnerJob != null) {
                            throw IllegalStateException("Recomposer already running")
                        }
                        recomposer.runnerJob = job
                        recomposer.deriveStateLocked()
                    }
                    val observer = `ListSaverKt$listSaver$1`(12, token as Recomposer)
                    // Pending global-snapshot changes are applied before the observer joins
                    // applyObservers, so those changes are not reported to it.
                    SnapshotKt.advanceGlobalSnapshot(`GlobalSnapshot$1`.`INSTANCE$1`)
                    synchronized(SnapshotKt.lock) {
                        // applyObservers is replaced under SnapshotKt.lock with a new collection
                        // holding the observer, rather than being changed in place.
                        SnapshotKt.applyObservers = (SnapshotKt.applyObservers as Collection<Any?>) + observer
                    }
                    unregister = `Snapshot$Companion$$ExternalSyntheticLambda0`(0, observer)
                    val recomposerInfo = (token as Recomposer).recomposerInfo
                    // Add this recomposer to the running set, retrying until the swap succeeds.
                    var runningRecomposers: StateFlowImpl<Any?>
                    var current: PersistentSet<Any?>
                    var updated: PersistentOrderedSet<Any?>
                    // Appending B to a set holding only A does three things: it rewrites A's links
                    // to (A's previous, B), adds B with links (A, EndOfChain), and builds a set
                    // whose first element is A and last is B. If the info is already present,
                    // updated stays the same object and the loop ends without writing. Otherwise
                    // compareAndSet retries with a fresh value when another thread changed the set
                    // in between.
                    do {
                        runningRecomposers = Recomposer._runningRecomposers as StateFlowImpl<Any?>
                        current = runningRecomposers.value as PersistentSet<Any?>
                        updated = current as PersistentOrderedSet<Any?>
                        val links = updated.hashMap
                        if (!links.containsKey(recomposerInfo)) {
                            if (updated.isEmpty()) {
                                val map = links.put(recomposerInfo, Links(EndOfChain, EndOfChain))
                                updated = PersistentOrderedSet(recomposerInfo, recomposerInfo, map)
                            } else {
                                val lastElement = updated.lastElement
                                val lastLinks = links[lastElement]!!
                                val map = links.put(lastElement, Links(lastLinks.previous, recomposerInfo))
                                    .put(recomposerInfo, Links(lastElement, EndOfChain))
                                updated = PersistentOrderedSet(updated.firstElement, recomposerInfo, map)
                            }
                        }
                    } while (current !== updated && !runningRecomposers.compareAndSet(current, updated))
                    try {
                        val running = token as Recomposer
                        val knownCompositions = synchronized(running.stateLock) {
                            running.getKnownCompositions()
                        }
                        // The known compositions are copied under the state lock. Each one is
                        // invalidated outside the lock so it is recomposed by this runner.
                        val size = knownCompositions.size
                        for (index in 0 until size) {
                            (knownCompositions[index] as CompositionImpl).invalidateAll()
                        }
                        val block = `DataStoreImpl$data$1`(
                            method as `Recomposer$runRecomposeAndApplyChanges$2`,
                            body as MonotonicFrameClock,
                            null,
                            18
                        )
                        // job and the disposable are parked in path and target because locals do
                        // not survive the suspension. The resumed branch reads them back.
                        path = job
                        target = unregister
                        label = 1
                        if (JobKt.coroutineScope(block, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } catch (e: Throwable) {
                        // A failure after registration is held rather than thrown at once, so
                        // teardown still runs before it is rethrown. This covers failures from
                        // setup and from a block that did not suspend.
                        failure = e
                    }
                } else {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    unregister = target as `Snapshot$Companion$$ExternalSyntheticLambda0`
                    job = path as Job
                    try {
                        result.getOrThrow()
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                unregister.dispose()
                val recomposer = token as Recomposer
                synchronized(recomposer.stateLock) {
                    // runnerJob is cleared only if it is still this job, so a runner installed
                    // meanwhile is left in place. State is re-derived in either case.
                    if (recomposer.runnerJob === job) {
                        recomposer.runnerJob = null
                    }
                    recomposer.deriveStateLocked()
                }
                NeverEqualPolicy.`_access$removeRunning`((token as Recomposer).recomposerInfo)
                if (failure != null) {
                    throw failure
                }
                return Unit
            }
            // Kind 7: loads the glitch images for the spec and context on Dispatchers.IO and
            // writes the result into the produceState scope's value. The scope is moved from path
            // to target before suspending, because path is cleared and the resume branch reads
            // target.
            7 -> {
                val producer: ProduceStateScopeImpl<Any?>
                val produced: Any?
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    producer = target as ProduceStateScopeImpl<Any?>
                    produced = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    producer = path as ProduceStateScopeImpl<Any?>
                    val loader = `GlitchImageLayerKt$GlitchImageLayer$images$2$1$1`(
                        token as GlitchImageSpec,
                        method as Context,
                        body as Function2<*, *, *>,
                        null
                    )
                    path = null
                    target = producer
                    label = 1
                    produced = JobKt.withContext(Dispatchers.IO, loader, this)
                    if (produced === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                producer.value = produced
                return Unit
            }
            // Kind 8: uploads raw bytes as a POST with the octet content type, with the asset name
            // in token percent-encoded into the x-asset-name header. The call uses a client
            // derived from api.http with a 300-second call timeout. The shared client's settings
            // stay unchanged for other requests.
            8 -> {
                val bearer = method as String?
                val api = target as DropApi
                val outcome: Any?
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    outcome = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val builder = Request.Builder()
                    builder.url(api.baseUrl + "/api/v1" + (path as String?))
                    builder.header("User-Agent", "DropApp/0.1 (drop android)")
                    builder.header("Accept", "application/json")
                    builder.header("x-asset-name", DropApi.percentEncode(token as String))
                    if (bearer != null && bearer.length != 0) {
                        builder.header("Authorization", "Bearer " + bearer)
                    }
                    val bytes = body as ByteArray
                    // The whole array, from offset 0 for bytes.size bytes, becomes the body, so an
                    // empty array sends a zero-length body.
                    builder.method("POST", bytes.toRequestBody(DropApi.OCTET_TYPE, 0, bytes.size))
                    val clientBuilder = api.http.newBuilder()
                    clientBuilder.callTimeout(300L, TimeUnit.SECONDS)
                    val client = clientBuilder.build()
                    val request = builder.build()
                    label = 1
                    outcome = JobKt.withContext(Dispatchers.IO, `DropApi$exec$2`(client, request, null, 0), this)
                }
                return outcome
            }
            // Kind 9: serves an API request relayed over a WebSocket. The call built from the
            // request, its name and the payload is limited to 8000 ms. A normal reply, a timeout
            // or any other Exception all end in an api_response message on the socket carrying the
            // request id.
            9 -> {
                val requestName = path as String?
                if (label != 0 && label != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The label check sits outside the try, so an unexpected label throws directly
                // instead of being turned into a host_error reply.
                if (label == 0) {
                    result.getOrThrow()
                }
                // A timeout becomes status 500 with body {"error":"host_timeout"}. Any other
                // Exception is logged under tag RemoteClient and becomes 500 with
                // {"error":"host_error"}. TimeoutCancellationException is caught first because it
                // is itself an Exception and would otherwise be reported as host_error.
                val reply: Pair<*, *> = try {
                    val outcome: Any?
                    if (label != 0) {
                        // On resume the result is read inside the try. A failure delivered after
                        // suspension is therefore mapped to an error reply, just like one thrown
                        // during setup.
                        outcome = result.getOrThrow()
                    } else {
                        val call = `JsonFileStore$values$1`(method as Request, requestName, body as JsonObject, null, 9)
                        label = 1
                        outcome = JobKt.setupTimeout(TimeoutCoroutine(8000L, this), call)
                        if (outcome === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    outcome as Pair<*, *>
                } catch (e: TimeoutCancellationException) {
                    Pair(500, JsonObject(mapOf("error" to JsonPrimitive("host_timeout"))))
                } catch (e: Exception) {
                    Log.w("RemoteClient", "api_request $requestName failed", e)
                    Pair(500, JsonObject(mapOf("error" to JsonPrimitive("host_error"))))
                }
                // For a reply Pair(200, {"ok":true}) and request id "r1", the socket receives
                // {"type":"api_response","request_id":"r1","status":200,"body":{"ok":true}}.
                val status = (reply.first as Number).toInt()
                val responseBody = reply.second as JsonObject
                val response = JsonObject(
                    mapOf(
                        "type" to JsonPrimitive("api_response"),
                        "request_id" to JsonPrimitive(token as String?),
                        "status" to JsonPrimitive(status),
                        "body" to responseBody
                    )
                )
                (target as WebSocket).send(response.toString())
                return Unit
            }
            10 -> return noteMoveStep(result)
            // Kind 11: keeps the screen capture source in step with overlay state. Five flows are
            // combined: the active flag, frame-reader visibility, the flow in token, colour probes
            // and cover regions. Each combined value goes to a collector bound to the capture
            // source, and the branch returns only when collection ends.
            11 -> {
                val controller = path as ComposeOverlayController
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val active = target as StateFlowImpl<*>
                    val frameReadersVisible = controller.compositor.frameReadersVisible
                    val flow = token as ReadonlyStateFlow<*>
                    val colourProbes = (method as EngineRuntime).colourProbes
                    // The probe and region flows are each mapped and then deduplicated, so an
                    // unchanged mapped value does not re-trigger the combine. The combined flow is
                    // deduplicated again.
                    val probes = FlowKt.distinctUntilChanged(`MainViewModel$special$$inlined$map$1`(colourProbes, 9))
                    val coverRegions = controller.compositor.coverRegions
                    val regions = FlowKt.distinctUntilChanged(`MainViewModel$special$$inlined$map$1`(coverRegions, 10))
                    val combine = `DropService$beginCapture$3$1$3$3`(null)
                    val flows = arrayOf<Flow<*>>(active, frameReadersVisible, flow, probes, regions)
                    val combined = FlowKt.distinctUntilChanged(
                        `EffectLibraryImpl$special$$inlined$map$1`(flows, combine, 6)
                    )
                    val collector = `DropService$beginCapture$3$1$3$4`(body as ScreenCaptureSource, 0)
                    label = 1
                    if (combined.collect(collector, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Kind 12: runs the capture task in a child coroutineScope and stops the capture
            // source however the task ends. The service is reset only if it still points at this
            // source, so a newer capture started meanwhile is not torn down. A held failure is
            // rethrown after cleanup.
            12 -> {
                var failure: Throwable? = null
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    try {
                        result.getOrThrow()
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    result.getOrThrow()
                    try {
                        val task = `MediaAssets$import$2$1`(
                            token as ComposeOverlayController,
                            method as StateFlow<*>,
                            body as EngineRuntime,
                            target as ScreenCaptureSource,
                            path as DropService,
                            null
                        )
                        label = 1
                        if (JobKt.coroutineScope(task, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                (target as ScreenCaptureSource).stop()
                val service = path as DropService
                if (service.captureSource === target) {
                    service.captureSource = null
                    service.capturing = false
                    ServiceControlHost.Screen.ready = false
                    service.integrationDispatch.stop()
                    val serviceState = DropService._state
                    // The state copy is retried with compareAndSet until it wins, so a concurrent
                    // change is never overwritten by a copy of a stale value.
                    while (true) {
                        val value = serviceState.value
                        if (serviceState.compareAndSet(
                                value,
                                ServiceState.`copy$default`(value as ServiceState, false, null, 0, 0, 0, 61)
                            )
                        ) {
                            break
                        }
                    }
                    DropService._captureFps.value = 0.0f
                }
                if (failure != null) {
                    throw failure
                }
                return Unit
            }
            // Kind 13: sets every listed effect to the requested enabled state, then optionally
            // records the remote setting. With enabled true and effects A (on) and B (off), only B
            // gets an override; a null enabled skips overrides entirely. If remote is non-null,
            // settings are updated with the names of all listed effects, not only the changed
            // ones.
            13 -> {
                val remote = method as Boolean?
                val effects = token as ArrayList<*>
                val enabled = path as Boolean?
                // Flip every effect whose enabled state differs, one override at a time.
                run applyEnabled@{
                    val iterator: Iterator<*>
                    if (label != 0) {
                        if (label != 1) {
                            if (label != 2) {
                                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                            }
                            result.getOrThrow()
                            return Unit
                        }
                        // On resume the iterator is read back from target, where it was parked
                        // before each override call.
                        iterator = target as Iterator<*>
                        result.getOrThrow()
                    } else {
                        result.getOrThrow()
                        if (enabled == null) {
                            return@applyEnabled
                        }
                        iterator = effects.filter { (it as PickableEffect).enabled != enabled }.iterator()
                    }
                    while (iterator.hasNext()) {
                        val effect = iterator.next() as PickableEffect
                        val profileRepository = AppGraph.profileRepository
                        // The effect's current override is passed to withEnabled when it is a
                        // JsonObject. Any other value, or a missing one, is passed as null.
                        val current = ((body as State<*>).value as Map<*, *>)[effect.name]
                        val override = withEnabled(current as? JsonObject, enabled)
                        target = iterator
                        label = 1
                        if (profileRepository.setEffectOverride(effect.name, this, override) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                }
                if (remote == null) {
                    return Unit
                }
                val names = effects.map { (it as PickableEffect).name }
                // target is cleared and label moves to 2. The resume after the settings update
                // then returns at once instead of re-entering the loop.
                target = null
                label = 2
                val settingsRepository = AppGraph.settingsRepository
                if (settingsRepository.update(
                        `ControllableFx$$ExternalSyntheticLambda0`(remote, names, 0),
                        this
                    ) === COROUTINE_SUSPENDED
                ) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            }
            // Kind 14: fills form states from the current profile. If the loading flag is already
            // true, the branch returns without reading the profile. Each state below is written
            // only when the profile yields a value, so existing entries stay otherwise.
            14 -> {
                val loading = target as MutableState<Boolean>
                val loaded: Any?
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    loaded = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    if (loading.value) {
                        return Unit
                    }
                    loading.value = true
                    val profileRepository = AppGraph.profileRepository
                    label = 1
                    loaded = profileRepository.current(this)
                    if (loaded === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                val profile = loaded as Profile
                val levels = profile.levels
                // chosen keeps the first level's rule ids that are also preset ids. With rules "a"
                // and "ocr-redact" and presets containing only "ocr-redact", path receives
                // ["ocr-redact"]. A profile with no levels leaves path untouched.
                val presetIds = Presets.all.map { it.id }.toSet()
                val level = levels.firstOrNull() as Level?
                val rules = level?.rules
                val chosen: Set<Any?> = if (level != null && rules != null) {
                    rules.map { it.id }.filter { presetIds.contains(it) }.toSet()
                } else {
                    emptySet()
                }
                if (!chosen.isEmpty()) {
                    (path as MutableState<Any?>).value = chosen.toList()
                }
                // The unlock-affirm and flash-affirm phrase lists go to token and method only when
                // Presets.phrasesIn finds them.
                val unlockPhrases = Presets.phrasesIn(profile, "unlock-affirm")
                if (unlockPhrases != null) {
                    (token as MutableState<Any?>).value = unlockPhrases
                }
                val flashPhrases = Presets.phrasesIn(profile, "flash-affirm")
                if (flashPhrases != null) {
                    (method as MutableState<Any?>).value = flashPhrases
                }
                // The redaction pattern is the first phrase of the text trigger on the first
                // level's rule with id ocr-redact. A missing rule, a non-text trigger, no phrases
                // or a blank pattern all leave body untouched.
                val redactRule = (levels.firstOrNull() as Level?)?.rules?.firstOrNull { it.id == "ocr-redact" }
                val pattern = ((redactRule?.trigger as? Trigger.Text)?.phrases?.firstOrNull())?.pattern
                val redactPattern = if (pattern != null && !pattern.isBlank()) pattern else null
                if (redactPattern != null) {
                    (body as MutableState<Any?>).value = redactPattern
                }
                return Unit
            }
            // Kind 15: adds the friend with PickRowKt.addFriendAndAllow, writes the returned
            // string (possibly null) into the status state, then sets the busy state to false. The
            // status state is parked in target across the suspension.
            15 -> {
                val status: MutableState<Any?>
                val added: Any?
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    status = target as MutableState<Any?>
                    added = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    status = method as MutableState<Any?>
                    val repository = token as FriendsRepository
                    val friendId = path as String
                    target = status
                    label = 1
                    added = PickRowKt.addFriendAndAllow(repository, friendId, this)
                    if (added === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                status.value = added as String?
                (body as MutableState<Any?>).value = false
                return Unit
            }
            16 -> {
                // The lift itself is liftRule (ui/rules/RuleRowActions.kt).
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val onLifted = body as `ManualTabKt$ManualTab$2$1$5$1$1$1`
                    label = 1
                    // liftRule receives the model, level id, rule id and a lambda that calls
                    // onLifted. This branch returns once liftRule completes.
                    if (liftRule(method as RulesViewModel, path as String, token as String, { onLifted.invoke() }, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            // Kind 17: deletes one media entry. The error state is cleared before the call.
            // Afterwards a failed Result puts its exception message into error, the state in
            // method is reset to null, and revision rises by one (for example from 3 to 4) whether
            // or not the delete succeeded.
            17 -> {
                val revision = body as MutableState<Any?>
                val error = token as MutableState<Any?>
                val outcome: Any?
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // On resume the delivered value is a boxed Result, so its value is taken out
                    // to match the form delete returns when it does not suspend.
                    outcome = (result.getOrThrow() as Result<*>).value
                } else {
                    result.getOrThrow()
                    error.value = null
                    val assets = target as MediaAssets
                    // Only the entry's path, taken from the second element of the pair, is passed
                    // to delete.
                    val entryPath = ((path as Pair<*, *>).second as MediaAssets.Entry).path
                    label = 1
                    outcome = assets.`delete-gIAlu-s`(entryPath, this)
                    if (outcome === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                val failure = (outcome as? Result.Failure)?.exception
                if (failure != null) {
                    error.value = failure.message
                }
                (method as MutableState<Any?>).value = null
                revision.value = (revision.value as Number).toInt() + 1
                return Unit
            }
            else -> {
                // Kind 18: a delayed commit for a text field. If the trimmed input equals the
                // expected string, nothing is done; with expected "x" and input " x " the branch
                // returns at once. Otherwise it waits 800 ms and then passes the three states to
                // RawWorkInfoDao_Impl.IntifaceUrlField$commit. Cancellation during the wait
                // resumes with a failure and skips the commit.
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    if (((target as MutableState<*>).value as String).trim() == path as String?) {
                        return Unit
                    }
                    label = 1
                    if (JobKt.delay(800L, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                RawWorkInfoDao_Impl.`IntifaceUrlField$commit`(
                    token as MutableState<*>,
                    method as MutableState<*>,
                    body as MutableState<*>
                )
                return Unit
            }
        }
    }

    /**
     * Builds a kind-15 instance. The repository goes to token, the friend id to path, and the
     * status and busy states to method and body.
     */
    constructor(
        repository: FriendsRepository?,
        friendId: String?,
        status: MutableState<*>?,
        busy: MutableState<*>?,
        continuation: Continuation<Any?>?
    ) : super(2, continuation) {
        kind = 15
        token = repository
        path = friendId
        method = status
        body = busy
    }

    /**
     * Builds a kind-16 instance. The model goes to method, the level id to path, the rule id to
     * token and the callback to body.
     */
    constructor(
        model: RulesViewModel?,
        levelId: String?,
        ruleId: String?,
        onLifted: `ManualTabKt$ManualTab$2$1$5$1$1$1`?,
        continuation: Continuation<Any?>?
    ) : super(2, continuation) {
        kind = 16
        method = model
        path = levelId
        token = ruleId
        body = onLifted
    }

    /**
     * Generic constructor filling target, path, token, method and body in that order. create uses
     * it for kinds 0, 3, 4, 8, 10, 11, 12, 14 and 17.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        fifth: Any?,
        continuation: Continuation<Any?>?,
        kind: Int
    ) : super(2, continuation) {
        this.kind = kind
        target = first
        path = second
        token = third
        method = fourth
        body = fifth
    }

    /**
     * Generic constructor that leaves target null and fills path, token, method and body. create
     * uses it for kinds 1, 5 and 13, and sets target afterwards for 1 and 5.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        continuation: Continuation<Any?>?,
        kind: Int
    ) : super(2, continuation) {
        this.kind = kind
        path = first
        token = second
        method = third
        body = fourth
    }

    /**
     * Generic constructor that leaves path and target null. create uses it for kinds 6 and 7 and
     * then stores the invoke argument in path.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        continuation: Continuation<Any?>?,
        kind: Int
    ) : super(2, continuation) {
        this.kind = kind
        token = first
        method = second
        body = third
    }

    /**
     * Builds the kind-18 instance. The expected text goes to path, the input state to target, and
     * the three states to commit to token, method and body.
     */
    constructor(
        expected: String?,
        input: MutableState<*>?,
        first: MutableState<*>?,
        second: MutableState<*>?,
        third: MutableState<*>?,
        continuation: Continuation<Any?>?
    ) : super(2, continuation) {
        kind = 18
        path = expected
        target = input
        token = first
        method = second
        body = third
    }

    /**
     * Builds the kind-9 instance. The request name goes to path, the request id to token, the
     * socket to target, the request to method and the payload to body.
     */
    constructor(
        requestName: String?,
        requestId: String?,
        socket: WebSocket?,
        request: Request?,
        payload: JsonObject?,
        continuation: Continuation<Any?>?
    ) : super(2, continuation) {
        kind = 9
        path = requestName
        token = requestId
        target = socket
        method = request
        body = payload
    }
}
