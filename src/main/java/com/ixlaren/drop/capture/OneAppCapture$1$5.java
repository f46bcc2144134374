/*
 * Implements FlowCollector once for several unrelated collectors, and the emit override picks the
 * behaviour from classId. The three fields hidden, front and owner hold different objects in each
 * branch. Branch 2 tracks NSFW detections against region motion and sends NsfwSeen events into a
 * producer channel. Other branches push boolean pairs into a state flow, cancel and relaunch a
 * job, merge queued dirty lists, publish frame size, fps and last-frame snapshots, apply profile
 * bundles, filter distinct keys, drop values while a predicate holds, or emit inside a captured
 * context. Each suspending branch keeps its progress in its own continuation object, and the
 * integer label there records where to resume.
 */
package com.ixlaren.drop.capture;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.compose.foundation.lazy.LazyDslKt;
import androidx.compose.material3.internal.AnchoredDragFinishedSignal;
import androidx.compose.material3.internal.AnchoredDraggableKt$restartable$2$1$emit$1;
import androidx.datastore.core.DataStoreImpl$data$1;

import com.google.android.gms.common.api.Api;
import com.google.mlkit.common.internal.zzf;
import com.google.mlkit.common.sdkinternal.zzt;
import com.ixlaren.drop.capture.motion.MotionFrame;
import com.ixlaren.drop.capture.motion.RegionMotion;
import com.ixlaren.drop.capture.motion.RegionMotionKt;
import com.ixlaren.drop.capture.nsfw.BoxTracker$Detection;
import com.ixlaren.drop.capture.nsfw.BoxTracker$Track;
import com.ixlaren.drop.capture.nsfw.NsfwTracking;
import com.ixlaren.drop.capture.nsfw.OrtNsfwDetector;
import com.ixlaren.drop.capture.nsfw.OrtNsfwDetector$events$1$2$1$emit$1;
import com.ixlaren.drop.capture.ocr.DirtyConflateKt$conflateDirty$1$invokeSuspend$$inlined$map$2$2$1;
import com.ixlaren.drop.core.capture.DetectionFrame;
import com.ixlaren.drop.core.capture.LastFrame;
import com.ixlaren.drop.core.capture.LastFrame$Snapshot;
import com.ixlaren.drop.core.engine.EngineEvent;
import com.ixlaren.drop.core.engine.EngineEvent$NsfwSeen;
import com.ixlaren.drop.core.engine.EngineRuntime;
import com.ixlaren.drop.core.engine.EngineRuntime$ProfileSwap;
import com.ixlaren.drop.core.model.DropRect;
import com.ixlaren.drop.core.model.Level;
import com.ixlaren.drop.core.model.Profile;
import com.ixlaren.drop.core.model.ProfileBundle;
import com.ixlaren.drop.core.model.ProfileMeta;
import com.ixlaren.drop.overlay.ComposeOverlayController;
import com.ixlaren.drop.overlay.EffectCompositorState;
import com.ixlaren.drop.service.DropService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt__IterablesKt;
import kotlin.collections.builders.ListBuilder;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref$BooleanRef;
import kotlin.jvm.internal.Ref$ObjectRef;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.channels.ProducerCoroutine;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.DistinctFlowImpl;
import kotlinx.coroutines.flow.DistinctFlowImpl$collect$2$emit$1;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt__LimitKt$dropWhile$1$1$emit$1;
import kotlinx.coroutines.flow.StartedLazily$command$1;
import kotlinx.coroutines.flow.StateFlowImpl;
import kotlinx.coroutines.flow.internal.CombineKt;
import kotlinx.coroutines.internal.InlineList;

import okhttp3.Headers$Builder;

/**
 * One instance serves exactly one branch, fixed by classId at construction, so the casts in emit
 * only succeed if the constructor received objects of the matching types.
 */
public final class OneAppCapture$1$5 implements FlowCollector {
    /**
     * Values 0 to 7 select a named case in emit(Object, Continuation); any other value, including
     * the 8 set by the context constructor, falls to the default branch.
     */
    public final int classId;
    /**
     * In branch 2 hidden is the OrtNsfwDetector, front the NsfwTracking state and owner the
     * ProducerScope; the other branches cast these three fields to their own types.
     */
    public final Object hidden;
    public final Object front;
    public final Object owner;

    /**
     * General constructor; the caller must pair classId with objects matching that branch's casts,
     * otherwise emit fails with ClassCastException on the first value rather than here.
     */
    public OneAppCapture$1$5(Object hidden, Object front, Object owner, int classId) {
        this.classId = classId;
        this.hidden = hidden;
        this.front = front;
        this.owner = owner;
    }

    /**
     * Branch 2 body. Frames are skipped while the detector is paused or when no motion frame can
     * be built; otherwise tracks and live detections are moved with the measured region motion,
     * and the only suspension point is the channel send.
     */
    public Object emit(DetectionFrame frame, Continuation continuation) {
        OrtNsfwDetector$events$1$2$1$emit$1 state;
        resume: {
            // A continuation of this method's own state type with the high label bit set is a
            // resumption: the bit is cleared and the saved state reused, otherwise a fresh state
            // wraps the caller's continuation.
            if (continuation instanceof OrtNsfwDetector$events$1$2$1$emit$1) {
                state = (OrtNsfwDetector$events$1$2$1$emit$1) continuation;
                int label = state.label;
                if ((label & 0x80000000) != 0) {
                    state.label = label - Integer.MIN_VALUE;
                    break resume;
                }
            }
            state = new OrtNsfwDetector$events$1$2$1$emit$1(this, continuation);
        }
        Object result = state.result;
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        int label = state.label;
        int index;
        Iterator events;
        ProducerScope scope;
        // Label 1 means a channel send had suspended; the scope, event iterator and index are
        // restored so the loop continues with the next event instead of recomputing tracking.
        if (label != 0) {
            if (label != 1) {
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
            index = state.I$0;
            events = (Iterator) state.L$4;
            scope = (ProducerScope) state.L$3;
            ResultKt.throwOnFailure(result);
        } else {
            ResultKt.throwOnFailure(result);
            // Returning here leaves velocity, tracks and reported rects untouched, so tracking
            // stays frozen while paused.
            if ((Boolean) ((OrtNsfwDetector) hidden).paused.getValue()) {
                return Unit.INSTANCE;
            }
            MotionFrame motionFrame = RegionMotionKt.motionFrame(frame);
            // Without a motion frame nothing is updated and no events are sent for this frame.
            if (motionFrame == null) {
                return Unit.INSTANCE;
            }
            NsfwTracking tracking = (NsfwTracking) front;
            float toScreenScale = frame.toScreenScale;
            Float zero = 0.0F;
            RegionMotion motion = tracking.motion;
            // A null list from onFrame means no region motion this frame, so velocity is forced to
            // zero rather than read from sharedVelocity.
            ArrayList moved = motion.onFrame(motionFrame);
            Pair velocity;
            if (moved == null) {
                velocity = new Pair(zero, zero);
            } else {
                velocity = motion.sharedVelocity();
            }
            float velocityX = ((Number) velocity.getFirst()).floatValue();
            float velocityY = ((Number) velocity.getSecond()).floatValue();
            // Velocity is in frame pixels and is converted to screen pixels; for example 4 frame
            // pixels at toScreenScale 2.5 becomes 10.
            tracking.vx = velocityX * toScreenScale;
            tracking.vy = velocityY * toScreenScale;
            if (moved != null) {
                // Null entries are kept in place so that index i still lines up with track i and
                // detection i below.
                ArrayList scaled = new ArrayList<>(CollectionsKt__IterablesKt.collectionSizeOrDefault(moved, 10));
                int movedCount = moved.size();
                int movedIndex = 0;
                while (movedIndex < movedCount) {
                    Object item = moved.get(movedIndex);
                    movedIndex++;
                    DropRect rect = (DropRect) item;
                    scaled.add(rect != null ? zzf._access$scaled(rect, toScreenScale) : null);
                }
                Headers$Builder tracker = tracking.tracker;
                ArrayList tracks = tracker.namesAndValues;
                int trackCount = tracks.size();
                int trackIndex = 0;
                int position = 0;
                // Tracks are matched to scaled rects purely by position; when scaled is shorter,
                // getOrNull returns null and the remaining tracks keep their old centre and
                // region.
                while (position < trackCount) {
                    Object item = tracks.get(position);
                    position++;
                    int nextIndex = trackIndex + 1;
                    // The index can only go negative after int overflow; throwIndexOverflow
                    // throws, so the following throw null never runs.
                    if (trackIndex < 0) {
                        LazyDslKt.throwIndexOverflow();
                        throw null;
                    }
                    BoxTracker$Track track = (BoxTracker$Track) item;
                    DropRect target = (DropRect) CollectionsKt.getOrNull(scaled, trackIndex);
                    if (target != null) {
                        // Shift the track's centre by how far its region's centre moved.
                        float cx = track.cx;
                        float x = target.x;
                        float w = target.w;
                        float half = 2;
                        DropRect region = track.region;
                        // Example: old region x 100, w 40 (centre 120) and target x 110, w 40
                        // (centre 130) move cx by +10; the same formula applies to cy with y and
                        // h.
                        track.cx = w / half + x - region.x - region.w / half + cx;
                        float cy = track.cy;
                        float y = target.y;
                        track.cy = target.h / half + y - region.y - region.h / half + cy;
                        // The region is replaced after both centres are shifted, because both
                        // formulas read the old region; the next frame's delta is then measured
                        // from this target.
                        track.region = target;
                    }
                    trackIndex = nextIndex;
                }
                Object live = tracking.live;
                ArrayList updated = new ArrayList<>(CollectionsKt__IterablesKt.collectionSizeOrDefault((Iterable) live,
                        10));
                // Live detections take the scaled rect at the same position, and unmatched
                // detections are carried over unchanged so the list keeps its length and order.
                Iterator liveIterator = ((Iterable) live).iterator();
                int detectionIndex = 0;
                while (liveIterator.hasNext()) {
                    Object item = liveIterator.next();
                    int nextIndex = detectionIndex + 1;
                    if (detectionIndex < 0) {
                        LazyDslKt.throwIndexOverflow();
                        throw null;
                    }
                    BoxTracker$Detection detection = (BoxTracker$Detection) item;
                    DropRect target = (DropRect) CollectionsKt.getOrNull(scaled, detectionIndex);
                    if (target != null) {
                        detection = BoxTracker$Detection.copy$default(detection, orNullSafe(target));
                    }
                    updated.add(detection);
                    detectionIndex = nextIndex;
                }
                // A new list replaces tracking.live rather than mutating the old one, so anything
                // still holding the old list sees it unchanged.
                tracking.live = updated;
            }
            // Report only detections whose predicted rect changed since the last report.
            ArrayList seen = new ArrayList<>();
            // Requires tracking.reported to hold at least as many entries as live, since reported
            // is read by the same index with List.get.
            Object live = tracking.live;
            ArrayList reported = new ArrayList<>(CollectionsKt__IterablesKt.collectionSizeOrDefault((Iterable) live, 10));
            Iterator liveIterator = ((Iterable) live).iterator();
            int detectionIndex = 0;
            while (liveIterator.hasNext()) {
                Object item = liveIterator.next();
                int nextIndex = detectionIndex + 1;
                if (detectionIndex < 0) {
                    LazyDslKt.throwIndexOverflow();
                    throw null;
                }
                BoxTracker$Detection detection = (BoxTracker$Detection) item;
                DropRect rect = tracking.ahead(detection);
                if (!rect.equals(((List) tracking.reported).get(detectionIndex))) {
                    seen.add(new EngineEvent$NsfwSeen(detection.clazz, detection.confidence, rect));
                }
                // Every rect is recorded, changed or not, so the next frame compares against this
                // frame's values and an unchanged detection produces no event.
                reported.add(rect);
                detectionIndex = nextIndex;
            }
            tracking.reported = reported;
            scope = (ProducerScope) owner;
            events = seen.iterator();
            index = 0;
        }
        // Events go out in detection order; scope, iterator and index are saved before each send
        // so a suspended send resumes at the next event.
        while (events.hasNext()) {
            EngineEvent event = (EngineEvent) events.next();
            state.L$3 = scope;
            state.L$4 = events;
            state.I$0 = index;
            state.label = 1;
            // The send suspends when the channel cannot take the event yet; returning
            // COROUTINE_SUSPENDED hands control back and the state's label 1 picks up here later.
            if (((ProducerCoroutine) scope)._channel.send(event, state) == suspended) {
                return suspended;
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns its argument unchanged.
     */
    private static DropRect orNullSafe(DropRect rect) {
        return rect;
    }

    /**
     * Branch 0: hidden and front are the two boolean flags, and owner's zaa field must be a
     * StateFlowImpl of Boolean.
     */
    public OneAppCapture$1$5(Ref$BooleanRef ref, Api api, Ref$BooleanRef ref1) {
        classId = 0;
        hidden = ref;
        owner = api;
        front = ref1;
    }

    /**
     * Branch 7: hidden flags that the predicate has failed once, front is the downstream collector
     * and owner the suspend predicate.
     */
    public OneAppCapture$1$5(Ref$BooleanRef ref, FlowCollector collector, Function2 function) {
        classId = 7;
        hidden = ref;
        front = collector;
        owner = (SuspendLambda) function;
    }

    /**
     * Default branch: hidden is the target context, front the thread-context element count taken
     * from it, and owner wraps the downstream collector's emit.
     */
    public OneAppCapture$1$5(FlowCollector collector, CoroutineContext context) {
        classId = 8;
        hidden = context;
        front = InlineList.threadContextElements(context);
        owner = new StartedLazily$command$1(collector, null, 5);
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        OneAppCapture$1$5 self = this;
        switch (classId) {
            case 0:
                {
                    // The pair is (first, second). A false second sets hidden and publishes TRUE;
                    // otherwise a true first publishes FALSE and sets front, but only while hidden
                    // is still unset. Example: (true, true) before any false second gives FALSE;
                    // once a false second has been seen, (true, true) does nothing, and nothing
                    // here resets hidden.
                    Pair pair = (Pair) value;
                    StateFlowImpl flow = (StateFlowImpl) ((Api) owner).zaa;
                    Ref$BooleanRef ref = (Ref$BooleanRef) hidden;
                    boolean first = (Boolean) pair.getFirst();
                    if (!(Boolean) pair.getSecond()) {
                        ref.element = true;
                        flow.updateState(null, Boolean.TRUE);
                    } else if (first && !ref.element) {
                        ((Ref$BooleanRef) front).element = true;
                        flow.updateState(null, Boolean.FALSE);
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    // Branch 1: cancels the job started for the previous value, waits for it to
                    // finish, then launches a job for the new value, so at most one launched job
                    // from this collector is active.
                    AnchoredDraggableKt$restartable$2$1$emit$1 state;
                    resume1: {
                        if (continuation instanceof AnchoredDraggableKt$restartable$2$1$emit$1) {
                            state = (AnchoredDraggableKt$restartable$2$1$emit$1) continuation;
                            int label = state.label;
                            if ((label & 0x80000000) != 0) {
                                state.label = label - Integer.MIN_VALUE;
                                break resume1;
                            }
                        }
                        state = new AnchoredDraggableKt$restartable$2$1$emit$1(this, continuation);
                    }
                    Object result = state.result;
                    Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                    int label = state.label;
                    // Label 1 is the resumption after join; self and value come back from the
                    // state because the locals were lost on suspension.
                    if (label != 0) {
                        if (label != 1) {
                            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                        }
                        value = state.L$1;
                        self = (OneAppCapture$1$5) state.L$0;
                        ResultKt.throwOnFailure(result);
                    } else {
                        ResultKt.throwOnFailure(result);
                        // Cancel the previous job and wait for it before launching a new one.
                        Job previous = (Job) ((Ref$ObjectRef) hidden).element;
                        // A null previous job, as for the first value, skips cancel and join and
                        // goes straight to launch.
                        if (previous != null) {
                            previous.cancel(new AnchoredDragFinishedSignal());
                            state.L$0 = this;
                            state.L$1 = value;
                            state.label = 1;
                            if (previous.join(state) == suspended) {
                                return suspended;
                            }
                        }
                    }
                    Ref$ObjectRef ref = (Ref$ObjectRef) self.hidden;
                    CoroutineScope scope = (CoroutineScope) self.front;
                    CoroutineStart start = CoroutineStart.DEFAULT;
                    // The new job runs owner's function with the value in front's scope, and its
                    // handle is stored in hidden for the next value to cancel.
                    ref.element = JobKt.launch$default(scope, null,
                            new DataStoreImpl$data$1((Function2) self.owner, value, scope, null, 14), 1);
                    return Unit.INSTANCE;
                }
            case 2:
                return emit((DetectionFrame) value, continuation);
            case 3:
                {
                    // Branch 3: the value is (timestamp, payload); queued (timestamp, list)
                    // entries no later than the timestamp are merged and emitted with the payload
                    // as (payload, mergedList).
                    DirtyConflateKt$conflateDirty$1$invokeSuspend$$inlined$map$2$2$1 state;
                    resume3: {
                        if (continuation instanceof DirtyConflateKt$conflateDirty$1$invokeSuspend$$inlined$map$2$2$1) {
                            state = (DirtyConflateKt$conflateDirty$1$invokeSuspend$$inlined$map$2$2$1) continuation;
                            int label = state.label;
                            if ((label & 0x80000000) != 0) {
                                state.label = label - Integer.MIN_VALUE;
                                break resume3;
                            }
                        }
                        state = new DirtyConflateKt$conflateDirty$1$invokeSuspend$$inlined$map$2$2$1(this, continuation);
                    }
                    Object result = state.result;
                    Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                    int label = state.label;
                    if (label != 0) {
                        if (label != 1) {
                            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                        }
                        ResultKt.throwOnFailure(result);
                    } else {
                        ResultKt.throwOnFailure(result);
                        FlowCollector collector = (FlowCollector) hidden;
                        Pair pair = (Pair) value;
                        long timestamp = ((Number) pair.getFirst()).longValue();
                        Object payload = pair.getSecond();
                        ListBuilder dirty;
                        // Holding front's monitor keeps the peek and removeFirst consistent; any
                        // other code that adds to the deque needs to lock the same object.
                        synchronized (front) {
                            // Drain every queued entry at or before the timestamp and merge their lists.
                            ListBuilder collected = LazyDslKt.createListBuilder();
                            while (true) {
                                ArrayDeque deque = (ArrayDeque) owner;
                                // Peeks at the head without removing it; an empty deque yields
                                // null and ends the loop.
                                Pair head = (Pair) (deque.isEmpty() ? null : deque.elementData[deque.head]);
                                // Example: queue [(5,[a]), (8,[b]), (12,[c])] with timestamp 10
                                // drains the first two, giving [a, b] and leaving (12,[c]); an
                                // empty queue gives an empty list.
                                if (head == null || ((Number) head.getFirst()).longValue() > timestamp) {
                                    break;
                                }
                                collected.addAll((Collection) ((Pair) ((ArrayDeque) owner).removeFirst()).getSecond());
                            }
                            dirty = LazyDslKt.build(collected);
                        }
                        // The emit happens after the synchronized block, so a suspending
                        // downstream collector does not hold the lock.
                        Pair output = new Pair(payload, dirty);
                        state.label = 1;
                        if (collector.emit(output, state) == suspended) {
                            return suspended;
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 4:
                {
                    // Branch 4: every frame updates the engine's frame size; the overlay is
                    // updated only while its controller is not disposed, and the last-frame
                    // snapshot follows its own throttle below.
                    DetectionFrame frame = (DetectionFrame) value;
                    ((EngineRuntime) hidden).setFrameSize(frame.screenWidth, frame.screenHeight);
                    ComposeOverlayController controller = (ComposeOverlayController) front;
                    if (!controller.disposed) {
                        // Width in the high 32 bits, height in the low 32 bits.
                        long packedSize = (long) frame.screenWidth << 32 | frame.screenHeight;
                        // The size is packed as width in the high 32 bits and height in the low
                        // 32; for example 1080 by 2400 packs as 1080 << 32 | 2400, and the
                        // compositor is told only when this value changes.
                        if (packedSize != controller.captureSize) {
                            controller.captureSize = packedSize;
                            // The compositor is called directly only on the main handler's looper;
                            // from any other thread the update is posted there.
                            if (Intrinsics.areEqual(Looper.myLooper(), controller.mainHandler.getLooper())) {
                                EffectCompositorState compositor = controller.compositor;
                                int screenWidth = frame.screenWidth;
                                compositor.onDisplaySize_ozmzZPI$app_directRelease(frame.screenHeight & 0xffffffffL
                                        | (long) screenWidth << 32);
                            } else {
                                controller.mainHandler.post(new zzt(controller, frame, 3));
                            }
                        }
                        DetectionFrame previous = (DetectionFrame) controller.frames.getValue();
                        // Frames are republished only for the first frame or when contentVersion
                        // changes, so frames with unchanged content do not wake collectors of
                        // frames.
                        if (previous == null || frame.contentVersion != previous.contentVersion) {
                            StateFlowImpl frames = controller.frames;
                            frames.updateState(null, frame);
                            if (previous != null) {
                                long timestampMs = frame.timestampMs;
                                long previousTimestampMs = previous.timestampMs;
                                // Only strictly increasing timestamps are used, which keeps the
                                // division below from being by zero or a negative gap.
                                if (timestampMs > previousTimestampMs) {
                                    // Smoothed frame rate: 10% new sample, 90% history.
                                    float instant = 1000.0F / (timestampMs - previousTimestampMs);
                                    float smoothed = controller.fps.getFloatValue();
                                    // Example: a 33 ms gap gives about 30.3; with smoothed 60 the
                                    // new value is 3.03 + 54 = 57.03, and when no positive value
                                    // exists yet the instant rate is taken as is.
                                    controller.fps.setFloatValue(!(smoothed <= 0.0F) ? instant * 0.1F + smoothed * 0.9F
                                            : instant);
                                }
                            }
                        }
                    }
                    DropService service = (DropService) owner;
                    StateFlowImpl serviceState = DropService._state;
                    // Snapshots are published only when the app itself is not in the foreground,
                    // and at most once per 1000 ms of frame time, measured from the last publish.
                    if (!frame.selfForeground) {
                        long timestampMs = frame.timestampMs;
                        if (timestampMs - service.lastFramePublishMs >= 1000L) {
                            Bitmap bitmap = frame.bitmap;
                            LastFrame$Snapshot current = (LastFrame$Snapshot) LastFrame.snapshot.$$delegate_0.getValue();
                            // Bitmaps are compared by reference, so the same bitmap object already
                            // in the snapshot is never published again, and lastFramePublishMs
                            // moves only when a snapshot is published.
                            if (bitmap != (current != null ? current.bitmap : null)) {
                                service.lastFramePublishMs = timestampMs;
                                // The snapshot's time is the wall clock, whereas the throttle
                                // above uses the frame's own timestamp.
                                LastFrame$Snapshot snapshot = new LastFrame$Snapshot(frame.bitmap, frame.screenWidth,
                                        frame.screenHeight, System.currentTimeMillis());
                                StateFlowImpl snapshotFlow = LastFrame._snapshot;
                                snapshotFlow.updateState(null, snapshot);
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 5:
                {
                    // Branch 5: stores the latest profile, queues a profile swap for the engine
                    // and refreshes the current level name.
                    ProfileBundle bundle = (ProfileBundle) value;
                    Profile profile = bundle.profile;
                    DropService service = (DropService) hidden;
                    service.latestProfile = profile;
                    EngineRuntime runtime = (EngineRuntime) front;
                    ProfileMeta meta = bundle.meta;
                    String id = meta.id;
                    Ref$ObjectRef lastProfileId = (Ref$ObjectRef) owner;
                    // The swap is marked same-profile when the bundle's id equals the previous
                    // bundle's id; the remembered id is overwritten only after the comparison.
                    boolean sameProfile = Intrinsics.areEqual(id, lastProfileId.element);
                    // trySend does not suspend, and its result is ignored, so the swap is not
                    // retried if it cannot be queued.
                    runtime.profileSwaps.trySend_JP2dKIU(new EngineRuntime$ProfileSwap(profile, sameProfile));
                    lastProfileId.element = meta.id;
                    // The engine's current level indexes the profile's levels; an index outside
                    // the list leaves currentLevelName null.
                    Level level = (Level) CollectionsKt.getOrNull(profile.levels,
                            ((Number) runtime.currentLevel.getValue()).intValue());
                    service.currentLevelName = level != null ? level.name : null;
                    return Unit.INSTANCE;
                }
            case 6:
                {
                    // Branch 6: passes a value downstream only when its selected key differs from
                    // the last passed key; front holds that last key.
                    Object outcome = Unit.INSTANCE;
                    Ref$ObjectRef previousKey = (Ref$ObjectRef) front;
                    DistinctFlowImpl flow = (DistinctFlowImpl) hidden;
                    DistinctFlowImpl$collect$2$emit$1 state;
                    resume6: {
                        if (continuation instanceof DistinctFlowImpl$collect$2$emit$1) {
                            state = (DistinctFlowImpl$collect$2$emit$1) continuation;
                            int label = state.label;
                            if ((label & 0x80000000) != 0) {
                                state.label = label - Integer.MIN_VALUE;
                                break resume6;
                            }
                        }
                        state = new DistinctFlowImpl$collect$2$emit$1(this, continuation);
                    }
                    Object result = state.result;
                    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                    int label = state.label;
                    if (label != 0) {
                        if (label != 1) {
                            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                        }
                        ResultKt.throwOnFailure(result);
                    } else {
                        ResultKt.throwOnFailure(result);
                        Object key = flow.keySelector.invoke(value);
                        Object lastKey = previousKey.element;
                        // The CombineKt.NULL sentinel marks that nothing has been passed yet, so
                        // the first value always goes through, even when its key is null.
                        if (lastKey == CombineKt.NULL || !Intrinsics.areEqual(lastKey, key)) {
                            previousKey.element = key;
                            FlowCollector collector = (FlowCollector) owner;
                            state.label = 1;
                            // The key is recorded before emitting, so a suspended emit that later
                            // resumes is not sent again for the same key.
                            if (collector.emit(value, state) == suspended) {
                                outcome = suspended;
                            }
                        }
                    }
                    return outcome;
                }
            case 7:
                {
                    // Branch 7: values are dropped while the predicate returns true; the first
                    // false value and all later values go downstream.
                    Object outcome = Unit.INSTANCE;
                    FlowKt__LimitKt$dropWhile$1$1$emit$1 state;
                    resume7: {
                        if (continuation instanceof FlowKt__LimitKt$dropWhile$1$1$emit$1) {
                            state = (FlowKt__LimitKt$dropWhile$1$1$emit$1) continuation;
                            int label = state.label;
                            if ((label & 0x80000000) != 0) {
                                state.label = label - Integer.MIN_VALUE;
                                break resume7;
                            }
                        }
                        state = new FlowKt__LimitKt$dropWhile$1$1$emit$1(this, continuation);
                    }
                    Object result = state.result;
                    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                    int label = state.label;
                    // Labels 1 and 3 resume after a downstream emit and just finish; label 2
                    // resumes after the predicate and restores self and value to test its result.
                    if (label != 0) {
                        if (label == 1) {
                            ResultKt.throwOnFailure(result);
                            return outcome;
                        }
                        if (label != 2) {
                            if (label != 3) {
                                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                            }
                            ResultKt.throwOnFailure(result);
                            return outcome;
                        }
                        value = state.L$1;
                        self = (OneAppCapture$1$5) state.L$0;
                        ResultKt.throwOnFailure(result);
                    } else {
                        ResultKt.throwOnFailure(result);
                        // Once the predicate has failed, pass every value straight through.
                        if (((Ref$BooleanRef) hidden).element) {
                            // Once hidden is set, the predicate is no longer called for any later
                            // value.
                            FlowCollector collector = (FlowCollector) front;
                            state.label = 1;
                            if (collector.emit(value, state) == suspended) {
                                return suspended;
                            }
                            return outcome;
                        }
                        SuspendLambda predicate = (SuspendLambda) owner;
                        state.L$0 = this;
                        state.L$1 = value;
                        state.label = 2;
                        // The predicate is a suspend function; this and the value are saved before
                        // the call because a suspension discards the locals.
                        result = ((Function2) predicate).invoke(value, state);
                        if (result == suspended) {
                            return suspended;
                        }
                    }
                    // A true result drops the value and leaves hidden unset, so the next value is
                    // tested again.
                    if ((Boolean) result) {
                        return outcome;
                    }
                    ((Ref$BooleanRef) self.hidden).element = true;
                    FlowCollector collector = (FlowCollector) self.front;
                    // The saved references are cleared before the final emit, since label 3 never
                    // reads them back.
                    state.L$0 = null;
                    state.L$1 = null;
                    state.label = 3;
                    if (collector.emit(value, state) != suspended) {
                        return outcome;
                    }
                    outcome = suspended;
                    return outcome;
                }
            default:
                {
                    // Emits through owner inside hidden's context without redispatching, using
                    // front for the thread-context elements; a completed call is reported as Unit
                    // and a suspension is passed through.
                    Object outcome = CombineKt.withContextUndispatched((CoroutineContext) hidden, value, front,
                            (StartedLazily$command$1) owner, continuation);
                    return outcome != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : outcome;
                }
        }
    }
}
