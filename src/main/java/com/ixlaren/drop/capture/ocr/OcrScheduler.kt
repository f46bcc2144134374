package com.ixlaren.drop.capture.ocr

import com.ixlaren.drop.core.model.DropRect

/**
 * Gates OCR passes onto the frame-driven loop: a pass runs when there is
 * pending dirt AND at least [minIntervalMs] has passed since [lastPassMs]
 * (or no pass has been recorded yet).
 *
 * [accumulate] bounds `pendingRects`: past [MAX_PENDING_RECTS] entries the
 * list collapses to a single envelope rect covering all of them.
 *
 * A `reset` clears pending state, but [lastPassMs] survives it.
 *
 * Pure gate with no Android deps; the caller supplies the clock.
 */
class OcrScheduler(private val minIntervalMs: Long) {
    sealed interface Decision {
        data object Skip : Decision
        data class RunPass(val dirtyRects: List<DropRect>) : Decision
    }

    /** Starts dirty so the first frame after construction runs a pass. */
    var pendingDirty = true
    val pendingRects = mutableListOf<DropRect>()
    var lastPassMs: Long? = null
    var cache: List<OcrLine> = emptyList()

    /**
     * Reset is applied before this frame's rects, so a frame with both keeps only its own rects.
     */
    fun onFrame(now: Long, dirtyRects: List<DropRect>, reset: Boolean): Decision {
        if (reset) {
            pendingDirty = false
            pendingRects.clear()
        }
        // An empty list never marks the scheduler dirty.
        if (dirtyRects.isNotEmpty()) {
            pendingDirty = true
            accumulate(dirtyRects)
        }
        if (!pendingDirty) return Decision.Skip
        val last = lastPassMs
        // A throttled frame keeps its pending rects, so they carry over into a later pass.
        if (last != null && now - last < minIntervalMs) return Decision.Skip
        // The list is copied so that later accumulation cannot change a decision already returned.
        return Decision.RunPass(pendingRects.toList())
    }

    fun accumulate(dirty: List<DropRect>) {
        pendingRects += dirty
        if (pendingRects.size <= MAX_PENDING_RECTS) return
        val l = pendingRects.minOf { it.x }
        val t = pendingRects.minOf { it.y }
        val r = pendingRects.maxOf { it.x + it.w }
        val b = pendingRects.maxOf { it.y + it.h }
        pendingRects.clear()
        // For example, rects spanning x 0..10 and 20..25 collapse to one rect starting at 0 with
        // width 25.
        pendingRects += DropRect(l, t, r - l, b - t)
    }

    companion object {
        private const val MAX_PENDING_RECTS = 64
    }
}
