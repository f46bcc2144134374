package com.ixlaren.drop.overlay

import com.ixlaren.drop.core.engine.EngineAction

import java.util.HashMap
import java.util.IdentityHashMap

/** Overlay timing and engine-ingest counters. */
class OverlayStats {
    /**
     * JvmField exposes plain fields with no accessors.
     */
    @kotlin.jvm.JvmField var vsyncs = 0
    @kotlin.jvm.JvmField var callNs = 0L
    @kotlin.jvm.JvmField var spanNs = 0L
    @kotlin.jvm.JvmField var spans = 0
    @kotlin.jvm.JvmField var maxSpanNs = 0L
    @kotlin.jvm.JvmField var followNs = 0L
    @kotlin.jvm.JvmField var lastFrameNs = 0L
    @kotlin.jvm.JvmField var lastDrawNs = 0L
    @kotlin.jvm.JvmField var ran = 0
    @kotlin.jvm.JvmField var runNs = 0L
    @kotlin.jvm.JvmField var maxRunNs = 0L
    @kotlin.jvm.JvmField val draws = IdentityHashMap<Any, Int>()
    /** Instance id → nanoTime when its region start arrived. */
    @kotlin.jvm.JvmField val starts = HashMap<Long, Long>()
    @kotlin.jvm.JvmField val drawnAt = HashMap<Long, Long>()
    /** Instance id → nanoTime when the frame with its first visible draw was committed. */
    @kotlin.jvm.JvmField val committedAt = HashMap<Long, Long>()
    @kotlin.jvm.JvmField var updates = 0
    /** Region updates that carried a timestamp, and their summed age. */
    @kotlin.jvm.JvmField var aged = 0
    @kotlin.jvm.JvmField var ageMs = 0L
    @kotlin.jvm.JvmField var moves = 0
    @kotlin.jvm.JvmField var resizes = 0
    @kotlin.jvm.JvmField var caused = 0
    @kotlin.jvm.JvmField var causeMs = 0L
    @kotlin.jvm.JvmField var maxCauseMs = 0L
    @kotlin.jvm.JvmField var both = 0
    @kotlin.jvm.JvmField var ahead = 0
    @kotlin.jvm.JvmField var aheadMs = 0f
    @kotlin.jvm.JvmField var presentMs = 0L
    @kotlin.jvm.JvmField var sinceMs = 0L

    /** Stamps region starts and tallies region updates with their age at [nowElapsed]. */
    fun actions(actions: List<EngineAction>, nowElapsed: Long) {
        for (a in actions) {
            // A later start for the same instance overwrites its stamp; starts without a region
            // are never stamped.
            if (a is EngineAction.StartEffect && a.region != null) starts[a.instance] = System.nanoTime()
        }
        for (a in actions) {
            if (a !is EngineAction.UpdateEffectRegion) continue
            updates++
            if (a.atMs > 0L) {
                aged++
                ageMs += (nowElapsed - a.atMs)
            }
        }
    }
}
