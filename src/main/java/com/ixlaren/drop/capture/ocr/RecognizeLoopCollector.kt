/*
 * Handles each frame and dirty-rect pair. While the detector is paused it only records the frame
 * and notes the skip. Otherwise it feeds motion into tracking and works out which rows are still
 * unread from the scroll position. The scheduler then decides whether to run a pass, and if so
 * `plan` picks a full pass or bands. The covered rows are marked read, the text is recognized with
 * the reader or ML Kit, and events are sent through the producer scope. Shared state lives in the
 * Ref holders and `tracking`. Events queued by motion always go out before this frame's
 * recognition events.
 */
package com.ixlaren.drop.capture.ocr

import android.os.SystemClock
import android.util.Log
import com.google.mlkit.vision.text.TextRecognizer
import com.ixlaren.drop.capture.FastCores
import com.ixlaren.drop.capture.motion.motionFrame
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.model.DropRect
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

// The recognize loop: decides per frame whether to run a pass, runs it and sends the resulting events.
internal class RecognizeLoopCollector(
    private val last: Ref.ObjectRef<DetectionFrame?>,
    private val detector: MlKitOcrDetector,
    private val skipped: Ref.BooleanRef,
    private val tracking: OcrTracking,
    private val reader: PpReader,
    private val recognizer: TextRecognizer,
    private val trace: Boolean,
    private val probe: Ref.BooleanRef,
    private val scope: ProducerScope<EngineEvent>,
    private val stats: MlKitOcrDetector.TrackStats?,
) : FlowCollector<Pair<DetectionFrame, List<DropRect>>> {
    override suspend fun emit(value: Pair<DetectionFrame, List<DropRect>>) {
        val outbox = tracking.outbox
        val reads = tracking.reads
        val scheduler = tracking.scheduler
        val motion = tracking.motion
        val (frame, rects) = value
        // Set before the pause check, so the latest frame is kept even while paused.
        last.element = frame
        if (detector.paused.value) {
            // Remembered so that the next unpaused frame resets the learned state below.
            skipped.element = true
            return
        }
        // First frame after a pause: forget what was learned before it.
        if (skipped.element) {
            skipped.element = false
            scheduler.pendingDirty = true
            scheduler.pendingRects.clear()
            reads.forget(motion.latest?.height ?: 0)
            tracking.recall.queue.clear()
            tracking.lastFullPassMs = null
        }
        val screenHeight = frame.bitmap.height
        // True when no reader is available; `plan` then prefers a full pass once the bands would
        // cover more than half the screen.
        tracking.flatCost = reader.get() == null
        val at = frame.timestampMs
        val incoming = frame.motionFrame()
        val now = SystemClock.elapsedRealtime()
        // Only motion frames newer than the latest one reach tracking, so a repeated timestamp is
        // not processed twice; `Long.MIN_VALUE` lets the first one through.
        if (incoming != null && (motion.latest?.timestampMs ?: Long.MIN_VALUE) < incoming.timestampMs) {
            outbox.addAll(tracking.onFrame(incoming, frame.toScreenScale))
        }
        val bars = motion.bars
        // Motion facts count only if they belong to this exact frame timestamp; otherwise the
        // rect-only path below is taken.
        val facts = motion.latest?.takeIf { it.timestampMs == at }
        val scrollY = motion.scrollAt(at)
        // True when the page scrolled between the previous decision and this frame.
        val settling = tracking.decidedMs?.let { prior ->
            motion.scrollAt(prior)?.let { before ->
                motion.scrolled.any { (mark, y) ->
                    mark > prior && mark <= at && y != before
                }
            }
        } == true
        // Recorded after `settling` is computed, so the next frame measures scrolling from this
        // one.
        tracking.decidedMs = at
        val read = if (facts != null && scrollY != null) {
            // Rect changes are not applied while settling.
            if (!settling) for (rect in rects) tracking.changed(rect, facts)
            reads.unread(scrollY, bars.top, motion.bottom(facts))
                // Nothing left unread: a banded scene quiet for 600 ms gets one full-height pass.
                .ifEmpty {
                    if (tracking.banded && now - motion.scrolledMs >= 600L) listOf(0 until screenHeight) else emptyList()
                }.map {
                    // Each unread row range becomes a full-width rect; for example, rows 100 until
                    // 200 give top 100 and height 199 + 1 - 100 = 100.
                    DropRect(0f, it.first.toFloat(), facts.width.toFloat(), (it.last + 1 - it.first).toFloat())
                }
        } else {
            null
        }
        val decision = if (read != null) {
            scheduler.onFrame(at, read, true)
        } else {
            // No usable motion facts: hand the scheduler the dirty rects as they are.
            scheduler.onFrame(at, rects, false)
        }
        val step: OcrTracking.Step = if (decision is OcrScheduler.Decision.RunPass) {
            val cache = scheduler.cache
            // Time since the last full pass; null (none since a reset) forces Full in `plan`.
            val plan = plan(
                cache, decision.dirtyRects, tracking.lastFullPassMs?.let { at - it }, screenHeight, tracking.flatCost,
            )
            if (facts != null && scrollY != null) {
                val covered = when (plan) {
                    OcrPlan.Full -> listOf(0 until screenHeight)
                    is OcrPlan.Bands -> plan.bands.map { it.top until it.bottom }
                }
                // Mark the rows this pass covers as read, leaving a 24 px margin inside the still bars.
                for (range in covered) {
                    val top = bars.top
                    val bottom = motion.bottom(facts)
                    // With range 0..999, `bars.top` 80 and bottom 900, rows 104 until 876 are
                    // marked, shifted by `scrollY` into page rows; `ceil` and `floor` keep partial
                    // rows out.
                    val from = max(range.first, top) + 24
                    val to = min(range.last + 1, bottom) - 24
                    if (to > from) {
                        reads.readRows = PageReads.union(
                            reads.readRows,
                            ceil(from - scrollY).toInt() until floor(to - scrollY).toInt(),
                        )
                    }
                    // Pending rows in this range are cleared in page and screen coordinates even
                    // when the margin left nothing to mark read.
                    reads.pendingPageRows = PageReads.subtract(reads.pendingPageRows, PageReads.pageRows(range, scrollY))
                    reads.pendingScreenRows = PageReads.subtract(reads.pendingScreenRows, range)
                }
                // A full pass clears `banded`; a band pass keeps it or sets it on a settling
                // frame.
                tracking.banded = plan != OcrPlan.Full && (tracking.banded || settling)
            }
            // Pairs each cached line's region with the track at the same index, so `cache` and
            // `tracks` are read index by index.
            val regions = cache.indices.mapNotNull { i ->
                cache[i].region?.let { tracking.tracks[i].id to it }
            }.toMap()
            OcrTracking.Step.Read(plan, regions)
        } else {
            OcrTracking.Step.Skip
        }

        // Events queued by motion go out before this frame's recognition.
        val early = outbox.toList()
        // Copied and cleared before sending, so each queued event goes out once.
        outbox.clear()
        early.forEach { scope.send(it) }

        // A skip still flushed the outbox above; only recognition is skipped.
        if (step == OcrTracking.Step.Skip) return
        step as OcrTracking.Step.Read
        val bitmap = frame.bitmap
        // Shrinks the frame so its long edge fits `scanLongEdgePx`; for example, a 2400 px edge
        // with a cap of 1200 gives 0.5. A cap of 0 or less means no scaling, and only the ML Kit
        // path uses it.
        val scale = bitmap.let {
            val longEdge = max(it.width, it.height)
            val cap = detector.scanLongEdgePx
            if (cap > 0 && longEdge > cap) cap.toFloat() / longEdge else 1f
        }
        val passStarted = System.nanoTime()
        val plan = step.plan
        val regions = when (plan) {
            OcrPlan.Full -> listOf(OcrBand(0, screenHeight))
            is OcrPlan.Bands -> plan.bands
        }
        val sprites = reader.get()
        val pageLines = try {
            if (sprites == null) {
                detector.recognizeBands(recognizer, bitmap, regions, scale)
            } else {
                // The reader path runs on `FastCores.dispatcher` and gets the unscaled bitmap.
                withContext(FastCores.dispatcher) {
                    sprites.recognize(frame.bitmap, regions)
                }
            }.also {
                // Stats count only passes that finished without throwing.
                stats?.let { s ->
                    s.passes++
                    s.passNanos += System.nanoTime() - passStarted
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not logged as a failed pass.
            throw e
        } catch (e: Exception) {
            Log.w("MlKitOcrDetector", "recognition pass failed; frame skipped", e)
            // On failure the pass time is still recorded, page reads are forgotten and no read
            // events are sent for this frame.
            scheduler.lastPassMs = frame.timestampMs
            reads.forget(motion.latest?.height ?: 0)
            return
        }
        // Turns the recognized lines into tracking events; they are sent after logging.
        val call = tracking.onRead(
            frame.motionFrame(), frame.timestampMs, step, pageLines, frame.toScreenScale,
        )
        val planText = when (plan) {
            OcrPlan.Full -> "full"
            is OcrPlan.Bands -> "bands " + plan.bands.joinToString { "${it.top}-${it.bottom}" }
        }
        Log.d(
            "MlKitOcrDetector",
            "ocr: pass at ${frame.timestampMs}: $planText, ${pageLines.size} lines, " +
                "${(System.nanoTime() - passStarted) / 1_000_000} ms${if (sprites != null) " pp" else ""}",
        )
        if (trace) {
            Log.v(
                "TrackTrace",
                "R ${frame.timestampMs} ${SystemClock.elapsedRealtime()} ${call.joinToString(" ") { it.javaClass.simpleName }}",
            )
        }
        call.forEach { scope.send(it) }
        // `probe` is a one-shot flag. It is cleared after one run, which logs ML Kit text for the
        // whole frame at scale 1 and also reader text when a reader exists.
        if (!probe.element) return
        probe.element = false
        Log.v(
            "OcrProbe",
            OcrProbe.run(frame.bitmap) { bmp ->
                detector.recognizeBands(recognizer, bmp, listOf(OcrBand(0, bmp.height)), 1f).joinToString("\n") { it.text }
            },
        )
        if (sprites == null) return
        Log.v(
            "OcrProbe",
            "pp " + OcrProbe.run(frame.bitmap) { bmp ->
                sprites.recognize(bmp, listOf(OcrBand(0, bmp.height))).joinToString("\n") { it.text }
            },
        )
    }

    // Chooses between a full-screen pass and at most three merged bands around the dirty rects.
    private fun plan(
        cache: List<OcrLine>,
        dirtyRects: List<DropRect>,
        sinceFullMs: Long?,
        height: Int,
        flatCost: Boolean,
    ): OcrPlan {
        // Full when there has been no full pass since a reset, the last one was 5 s or more ago,
        // or nothing is dirty.
        if (sinceFullMs == null || sinceFullMs >= 5000L || dirtyRects.isEmpty()) return OcrPlan.Full
        // Known lines are spanned with padding argument 4 and dirty rects with 24; rects whose
        // span has no height are dropped.
        val known = cache.mapNotNull { line -> line.region?.let { OcrBandPlanner.spanOf(it, 4, height) } }
        var bands = dirtyRects.map { OcrBandPlanner.spanOf(it, 24, height) }.filter { it.height > 0 }
        if (bands.isEmpty()) return OcrPlan.Full
        // Grow, absorb known lines and merge until the band list stops changing.
        while (true) {
            // Bands under 64 px grow to 64 px around their centre; for example, 100..120 on a 1000
            // px screen starts at 100 - 22 = 78, giving 78..142. `coerceIn` shifts bands near an
            // edge back inside.
            val grown = bands.map { band ->
                if (band.height >= 64) {
                    band
                } else if (height <= 64) {
                    OcrBand(0, height)
                } else {
                    val top = (band.top - (64 - band.height) / 2).coerceIn(0, height - 64)
                    OcrBand(top, top + 64)
                }
            }
            // Each band swallows every known line it overlaps, so those lines are read whole.
            val absorbed = grown.map { band ->
                known.filter { it.top < band.bottom && it.bottom > band.top }
                    .fold(band) { acc, line -> acc.union(line) }
            }
            val joined = ArrayList<OcrBand>(absorbed.size)
            for (band in absorbed.sortedBy { it.top }) {
                val previous = joined.lastOrNull()
                // Bands that touch or overlap (top <= previous bottom) are merged into one.
                if (previous != null && band.top <= previous.bottom) {
                    joined[joined.lastIndex] = previous.union(band)
                    continue
                }
                joined.add(band)
            }
            var merged: List<OcrBand> = joined
            // Keep at most three bands by merging the pair with the smallest gap.
            while (merged.size > 3) {
                // With gaps of 10, 40 and 5 between four bands, index 2 wins and the last pair
                // merges.
                val i = (0 until merged.lastIndex).minBy { merged[it + 1].top - merged[it].bottom }
                merged = merged.take(i) + merged[i].union(merged[i + 1]) + merged.drop(i + 2)
            }
            // Growing or merging can reach new known lines, so the loop repeats until nothing
            // changes.
            if (merged == bands) break
            bands = merged
        }
        // Without a reader, bands covering more than half the height (for example, 600 of 1000 px)
        // fall back to Full.
        if (flatCost && bands.sumOf { it.height } * 2 > height) return OcrPlan.Full
        return OcrPlan.Bands(bands)
    }
}
