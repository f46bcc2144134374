package com.ixlaren.drop.capture

import com.ixlaren.drop.core.capture.ActiveEffectMask
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.model.DropRect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Filters engine events against the [ActiveEffectMask].
 *
 * Detections whose region lies under a masked region are dropped; unmasked detections are
 * forwarded and remembered as latches. While a latch's region is masked, its event is
 * re-fired periodically; latches that were never masked expire shortly after their last
 * real sighting. Text reads lose the lines that lie under the mask.
 */
internal class MaskLatchGuard(
    private val mask: ActiveEffectMask,
    // Whether an overlay effect paints the screen right now; masked regions only count while it does.
    private val seesOverlay: () -> Boolean,
) {
    private fun nowMs(): Long = System.currentTimeMillis()

    private fun maskedRegions(): List<DropRect> =
        if (seesOverlay()) mask.maskedRegions.value else emptyList()

    private class Latch(
        val event: EngineEvent,
        val region: DropRect,
        val lastRealSeenMs: Long,
    ) {
        var everMasked = false // the latch's region has been seen under the mask at least once
        val verifying = false
    }

    /**
     * Wraps [source] so that detections are checked against the mask. The latch list is
     * guarded by [lock], shared between the collector and the re-fire loop launched in [scope].
     */
    suspend fun guard(
        source: Flow<EngineEvent>,
        scope: CoroutineScope,
        lock: Mutex,
    ): Flow<EngineEvent> = channelFlow {
        val active = mutableListOf<Latch>()
        val wake = Channel<Unit>(Channel.CONFLATED)
        // Re-fires latches still under the mask and expires stale ones.
        val watcher = scope.launch {
            while (true) {
                // Parks on the conflated wake channel while there are no latches, so an idle guard
                // does not poll every 250 ms.
                if (lock.withLock { active.isEmpty() }) wake.receive()
                delay(250)
                lock.withLock {
                    val masked = maskedRegions()
                    val now = nowMs()
                    val it = active.iterator()
                    while (it.hasNext()) {
                        val latch = it.next()
                        // A latch lasts at most 8 s after its last real sighting, even if its
                        // region stays masked the whole time.
                        if (!latch.verifying && now - latch.lastRealSeenMs > 8_000) {
                            it.remove()
                            continue
                        }
                        val t = latch.event
                        // Under the mask the detector cannot see the region, so the remembered
                        // event is re-sent on every 250 ms tick instead.
                        if (masked.any { it2 -> it2.intersects(latch.region) }) {
                            latch.everMasked = true
                            send(t)
                            continue
                        }
                        // An unmasked latch is dropped once it has been masked before, or 750 ms
                        // after its sighting. For example, a latch seen at 0 ms and never masked
                        // goes at the first tick after 750 ms.
                        if (!latch.verifying && (latch.everMasked || now - latch.lastRealSeenMs > 750)) {
                            it.remove()
                        }
                    }
                }
            }
        }
        try { source.collect { event ->
            if (event === EngineEvent.NsfwPassEnd) {
                // Re-fire NSFW latches still under the mask before forwarding the pass end.
                lock.withLock {
                    val masked = maskedRegions()
                    for (latch in active) {
                        val latched = latch.event
                        if (latched is EngineEvent.NsfwSeen && masked.any { it.intersects(latch.region) }) {
                            send(latched)
                        }
                    }
                }
                // Sent after the re-fires so the NSFW latches land inside the pass they belong to.
                send(event)
                return@collect
            }
            if (event is EngineEvent.TextRead) {
                // Drop lines under the mask; a whole-screen mask drops the read entirely.
                val masked = maskedRegions()
                val wholeScreen = seesOverlay() && mask.wholeScreenActive.value
                val lines = event.lines
                val read = if (wholeScreen) {
                    null
                } else {
                    val visible = lines.filter { line -> masked.none { it.intersects(line.line.region) } }
                    when (visible.size) {
                        0 -> null
                        // When no line is hidden, the original event is forwarded unchanged.
                        lines.size -> event
                        else -> EngineEvent.TextRead(visible)
                    }
                }
                if (read != null) send(read)
                return@collect
            }
            val region = when (event) {
                is EngineEvent.TextSeen -> event.region
                is EngineEvent.NsfwSeen -> event.region
                is EngineEvent.ColourSeen -> event.region
                else -> null
            }
            if (region == null) {
                send(event)
                return@collect
            }
            lock.withLock {
                val within = maskedRegions().any { it.intersects(region) }
                val now = nowMs()
                val latch = active.find {
                    sameDetection(it.event, event) && it.region.intersects(region)
                }
                // A masked detection is not forwarded, but it marks the matching latch so that the
                // latch is dropped once the mask lifts.
                if (within) {
                    latch?.everMasked = true
                    return@withLock
                }
                if (seesOverlay() && mask.wholeScreenActive.value) return@withLock
                if (latch != null) active.remove(latch)
                // Replacing the latch resets lastRealSeenMs to now.
                active.add(Latch(event, region, now))
                wake.trySend(Unit)
                send(event)
            }
        }
        } finally {
            // The watcher runs in the caller's scope, not this flow's, so it has to be cancelled when
            // the source ends.
            watcher.cancel()
        }
    }

    /**
     * This match alone ignores position; callers also require overlapping regions.
     */
    private fun sameDetection(a: EngineEvent, b: EngineEvent): Boolean =
        (a is EngineEvent.TextSeen && b is EngineEvent.TextSeen && a.text == b.text) ||
            (a is EngineEvent.NsfwSeen && b is EngineEvent.NsfwSeen && a.clazz == b.clazz) ||
            (a is EngineEvent.ColourSeen && b is EngineEvent.ColourSeen && a.ruleId == b.ruleId)
}
