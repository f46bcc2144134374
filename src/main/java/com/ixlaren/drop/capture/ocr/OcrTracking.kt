/*
 * Follows OCR lines between reads and turns their changes into engine events. onFrame moves each
 * cached line with the frame motion and emits moves. It drops lines that leave the view, keeping
 * their pixels in recall, and brings them back when the scroll returns them. onRead merges a
 * finished OCR pass into the cache by greedy one-to-one overlap matching. The lists tracks,
 * scheduler.cache and motion.tracks are used index-aligned, so index i names the same line in
 * each, and every filter or append here is applied to all three in the same order. reported builds
 * each outgoing line, while resync and holds add periodic full reports and zero moves.
 */
package com.ixlaren.drop.capture.ocr

import com.ixlaren.drop.capture.motion.Kept
import com.ixlaren.drop.capture.motion.MotionFrame
import com.ixlaren.drop.capture.motion.RegionMotion
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.engine.TextWord
import com.ixlaren.drop.core.engine.TrackMove
import com.ixlaren.drop.core.engine.TrackedLine
import com.ixlaren.drop.core.model.DropRect
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * cooldownMs is passed unchanged to the OcrScheduler, which owns the cached lines and pending read
 * state that this class reads and replaces.
 */
class OcrTracking(cooldownMs: Long) {

    /**
     * Per-line state kept beside the cached line at the same index; id is the value reported in
     * every event for that line.
     */
    class Track(val id: Long, var seenMs: Long) {
        /**
         * Position last reported, lead included; onFrame compares the predicted region against it
         * to compute each move, so the moves add up to the true travel.
         */
        var atX = 0f
        var atY = 0f
        /**
         * How many pixels of the line were under the top and bottom bars at the last report; a
         * later change of these triggers a fresh report.
         */
        var hidTop = 0f
        var hidBottom = 0f
        var reportedMs = 0L
        /**
         * Reads this line was missing from while it was spared; a match resets it to 0.
         */
        var misses = 0
        var recalled = false
        /**
         * Counts re-read requests caused by changed text; onRead stops asking after 3.
         */
        var rechecks = 0
    }

    sealed interface Step {
        /**
         * was maps track ids to where those lines stood when the read was planned; onRead uses it
         * to place cache lines at read time and to tell which lines the read could have seen.
         */
        class Read(val plan: OcrPlan, val was: Map<Long, DropRect>) : Step

        data object Skip : Step
    }

    var banded = false
    /**
     * Vertical allowance added to the hidden-above and hidden-below amounts; it is CUT_LEAD times
     * the shared vertical velocity, so it follows the sign of that velocity.
     */
    var cutY = 0f
    var decidedMs: Long? = null
    var lastFullPassMs: Long? = null
    /**
     * Shift added to non-fixed lines in moves and reports, equal to velocity times TRANSIT.
     */
    var leadX = 0f
    var leadY = 0f
    val scheduler = OcrScheduler(cooldownMs)
    val motion = RegionMotion(0.7f, 0)
    // Lines that left the view, kept with their last pixels so they can be
    // found again when the page scrolls back.
    internal val recall = LineRecall()
    // Page rows already read and rows changed since, against the page scroll.
    internal val reads = PageReads()
    /**
     * Screen id the page reads belong to; it starts at -1 so the first frame always resets the
     * reads.
     */
    private var readsScreen = -1
    val outbox = ArrayList<EngineEvent>()
    /**
     * Scroll value recall last ran at; starting at NaN makes the first comparison count as a new
     * scroll.
     */
    var recallScroll = Float.NaN
    var tracks = listOf<Track>()
    /**
     * Last time holds emitted; resync also sets it, so zero moves wait a hold interval after a
     * full report.
     */
    var heldMs = 0L
    private var resyncedMs = 0L
    /**
     * Scale from frame pixels to screen units, taken from the latest onFrame or onRead call and
     * applied in reported.
     */
    private var toScreen = 1f
    var flatCost = true

    // Marks the frame rows covered by a rect as changed in the page reads.
    fun changed(rect: DropRect, frame: MotionFrame) {
        // Rows are clamped to the frame; for example y 10.4 and h 5 gives floor 10 to ceil 15.4,
        // which is rows 10 to 15.
        val rows = max(0, floor(rect.y).toInt()) until min(frame.height, ceil(rect.y + rect.h).toInt())
        if (!rows.isEmpty()) {
            reads.changed(rows, motion.bars.top, motion.bottom(frame), motion.scroll)
        }
    }

    /**
     * Pixels of the rect under the top bar, shifted by cutY and clamped to 0..h. With the bar at
     * 100, y 90, h 20 and cutY 0, the result is 10. Fixed lines and the no-bar case give 0.
     */
    fun hiddenAbove(i: Int, rect: DropRect): Float {
        if (motion.bars.top != 0 && !motion.fixed(i)) {
            return (motion.bars.top - rect.y - cutY).coerceIn(0f, rect.h)
        }
        return 0f
    }

    /**
     * Same as hiddenAbove for the bottom bar. With a bottom of 500, y 490, h 20 and cutY 0, the
     * result is 10. A null frame or a bottom equal to the frame height gives 0.
     */
    fun hiddenBelow(i: Int, rect: DropRect, frame: MotionFrame?): Float {
        if (frame != null) {
            val bottom = motion.bottom(frame)
            if (bottom != frame.height && !motion.fixed(i)) {
                return (rect.y + rect.h + cutY - bottom).coerceIn(0f, rect.h)
            }
        }
        return 0f
    }

    fun onFrame(frame: MotionFrame, toScreen: Float): List<EngineEvent> {
        val screenH = frame.height
        val nowMs = frame.timestampMs
        val prior = motion.latest
        val bars = motion.bars
        // A repeated frame, same timestamp and content version, returns nothing and changes no
        // state.
        if (prior != null && nowMs == prior.timestampMs &&
            frame.contentVersion == prior.contentVersion) return emptyList()
        this.toScreen = toScreen
        val priorMs = prior?.timestampMs ?: 0L
        // A null stepped means there was no motion step, so velocity is taken as zero and the
        // cache is not moved.
        val stepped = motion.onFrame(frame)
        val changes = motion.changes
        // Same screen with known changes: the reads are kept but trimmed to page rows now between
        // the bars. Otherwise all reads and the whole recall queue are dropped.
        if (changes != null && motion.screen == readsScreen) {
            // Same page: keep only the rows still in view, then mark what changed.
            val view = motion.bottom(frame)
            val scroll = motion.scroll
            val near = PageReads.pageRows(bars.top until view, scroll)
            reads.readRows = PageReads.intersect(reads.readRows, near)
            reads.dirtyRows = PageReads.intersect(reads.dirtyRows, near)
            for (rows in changes)
                reads.changed(rows, bars.top, view, motion.scroll)
        } else {
            reads.forget(screenH)
            recall.queue.clear()
            readsScreen = motion.screen
        }
        val (runX, runY) = if (stepped == null) Pair(0f, 0f) else motion.sharedVelocity()

        leadX = runX * TRANSIT
        leadY = runY * TRANSIT
        cutY = max(0f, CUT_LEAD) * runY

        // predicted is the cache with each region moved by this step, in the same order as tracks.
        val predicted = if (stepped != null) scheduler.cache.movedTo(stepped) else scheduler.cache
        val moves = ArrayList<TrackMove>()
        val gone = ArrayList<Long>()
        val seen = ArrayList<TrackedLine>()
        // true for lines that stay followed
        val alive = BooleanArray(predicted.size) { true }
        predicted.forEachIndexed { i, line ->
            val region = line.region ?: return@forEachIndexed
            val track = tracks[i]
            val offScreen = region.y + region.h <= 0f || region.y >= screenH ||
                region.x + region.w <= 0f || region.x >= frame.width
            // A line stays followed while any part of it is inside the frame and motion has missed
            // it fewer than EVICT_AFTER times.
            if (!offScreen && (motion.tracks.getOrNull(i)?.misses ?: 0) < EVICT_AFTER) {
                val followed = motion.tracks.getOrNull(i)
                // On the first miss of an unoccluded patch, the line's rows are marked changed so
                // they get re-read, but only when the line lies fully between the bars.
                val justLost = followed != null && followed.patch != null &&
                    followed.misses == 1 && !followed.occluded
                if (justLost && region.y >= bars.top && region.y + region.h <= motion.bottom(frame))
                    changed(region, frame)
                val dx = (if (motion.fixed(i)) 0f else leadX) + region.x - track.atX
                val dy = (if (motion.fixed(i)) 0f else leadY) + region.y - track.atY
                // Moves under a quarter pixel are held back, but atX and atY only advance when a
                // move is sent. Two steps of 0.2 therefore give no move, then one move of 0.4.
                if (abs(dx) >= 0.25f || abs(dy) >= 0.25f) {
                    moves += TrackMove(track.id, dx * this.toScreen, dy * this.toScreen)
                    track.atX += dx
                    track.atY += dy
                }
                val hidTop = hiddenAbove(i, region)
                val hidBottom = hiddenBelow(i, region, frame)
                // A re-report happens when at least REVEAL pixels come back into view, or when
                // cover grows by TRACKABLE pixels and either reaches a quarter of the height or
                // ANCHOR_REFRESH ms have passed since the last report.
                val byReveal = track.hidTop - hidTop >= REVEAL || track.hidBottom - hidBottom >= REVEAL
                val byCover = max(hidTop - track.hidTop, hidBottom - track.hidBottom)
                val recover = (byCover >= TRACKABLE && (byCover >= region.h / 4 ||
                    nowMs - track.reportedMs >= ANCHOR_REFRESH))
                if (byReveal || recover)
                    seen += reported(i, track, line, frame, nowMs)
                return@forEachIndexed
            }
            // Lines that left the frame or went under a bar keep their pixels for recall. A line
            // evicted for misses while still on the page is instead marked changed so it is read
            // again.
            if (offScreen || motion.inBar(region, frame)) {
                // Keep the line's pixels so it can be recalled if it comes back.
                val moving = motion.tracks.getOrNull(i)?.takeUnless { it.fixed }
                // The patch is kept only for a moving track with a scroll known at its sample
                // time, since recall places it by the scroll difference.
                val sampled = moving?.patch?.let { patch -> motion.scrollAt(moving.atMs)?.let {
                    Kept(patch, moving.offX, moving.offY, moving.region,
                        it, motion.travelled, motion.screen)
                } }
                if (sampled != null) {
                    recall.queue.addLast(LineRecall.Entry(line, sampled, nowMs))
                    // The queue holds at most 300 entries, dropping the oldest first.
                    while (recall.queue.size > 300) recall.queue.removeFirst()
                }
            } else changed(region, frame)
            gone += track.id
            alive[i] = false
        }
        if (gone.isNotEmpty()) {
            // All three lists are filtered with the same mask so indices stay aligned.
            motion.tracks = motion.tracks.filterIndexed { i, _ -> alive[i] }
            tracks = tracks.filterIndexed { i, _ -> alive[i] }
            scheduler.cache = predicted.filterIndexed { i, _ -> alive[i] }
        } else if (stepped != null) scheduler.cache = predicted

        // Lines that left earlier come back when their pixels are found again
        // at the position the scroll predicts.
        val revived: List<TrackedLine>
        // Recall runs only on frames with known changes and a scroll value different from the last
        // run.
        if (changes != null && motion.scroll != recallScroll) {
            recallScroll = motion.scroll
            val followed = scheduler.cache
            val candidates = ArrayList<LineRecall.Found>()
            val entries = recall.queue.iterator()
            while (entries.hasNext()) {
                val entry = entries.next()
                val kept = entry.kept
                // Entries older than 60 s or from another screen are dropped.
                if (nowMs - entry.atMs > 60000L || kept.screen != motion.screen) {
                    entries.remove()
                    continue
                }
                // Expected position is the kept y moved by the scroll since capture; kept scroll
                // 1000, y 200 and current scroll 1100 give y 300.
                val rect = kept.region.copy(y = motion.scroll + kept.region.y - kept.scroll)
                    .takeIf {
                        min(it.y + it.h, motion.bottom(frame).toFloat()) -
                            max(it.y, bars.top.toFloat()) >= it.h / 2
                    } ?: continue
                // The search radius grows by 2% of the travel since capture, capped at 60, plus
                // 12. A travel of 1500 gives 30 + 12 = 42.
                val radius = min(60, ((motion.travelled - kept.travelled) * 0.02f).roundToInt()) + 12
                val hit = kept.patch.find(frame.luma, frame.width, (rect.x + kept.offX).roundToInt(),
                    (rect.y + kept.offY).roundToInt(), 8, radius, bars.top, motion.bottom(frame))
                // A match scoring under 0.8 counts as a miss.
                val at = if (hit == null || hit.score < 0.8f) null
                else rect.copy(x = hit.x - kept.offX, y = hit.y - kept.offY)
                if (at == null) {
                    // After 4 misses the entry is dropped and its expected area is marked changed
                    // so it gets read instead.
                    if (++entry.misses >= 4) {
                        entries.remove()
                        changed(rect, frame)
                    }
                    continue
                }
                entries.remove()
                val line = listOf(entry.line).movedTo(listOf(at)).single()
                // A found line that overlaps an already followed line or an earlier candidate,
                // meaning sameLineScore is above 0, is discarded.
                if ((followed + candidates.map { it.line }).any { sameLineScore(it, line) > 0f }) continue
                candidates += LineRecall.Found(line, at, kept)
            }
            if (candidates.isNotEmpty()) {
                val cache = scheduler.cache.toMutableList()
                val lines = ArrayList<TrackedLine>(candidates.size)
                for (found in candidates) {
                    val kept = found.kept
                    // The motion track, Track and cache entry are appended together, so cache.size
                    // - 1 is the new line's index in all three.
                    motion.tracks = motion.tracks + RegionMotion.Track(found.region, kept.patch, false,
                        kept.offX, kept.offY, 0f, motion.stepVy, motion.latest?.timestampMs ?: 0L)
                    val track = Track(nextId.incrementAndGet(), nowMs).apply { recalled = true }
                    tracks = tracks + track
                    cache += found.line
                    lines += reported(cache.size - 1, track, found.line, frame, nowMs)
                }
                scheduler.cache = cache
                revived = lines
            } else revived = emptyList()
        } else revived = emptyList()

        // When resync fires, its full TextRead replaces this frame's moves and reads; gone lines
        // are still reported.
        val fix = resync(nowMs)
        return buildList {
            fix?.let { add(it) } ?: run {
                // Zero moves for unmoved lines are added when the hold interval has passed.
                moves += holds(nowMs, moves, coveredOnly = false)
                if (moves.isNotEmpty()) add(EngineEvent.TextMoved(moves, nowMs, priorMs))
                if (seen.isNotEmpty() || revived.isNotEmpty())
                    add(EngineEvent.TextRead(seen + revived))
            }
            if (gone.isNotEmpty()) add(EngineEvent.TextGone(gone))
        }
    }

    fun onRead(
        frame: MotionFrame?,
        seenMs: Long,
        step: Step.Read,
        lines: List<OcrLine>,
        toScreen: Float,
    ): List<EngineEvent> {
        val plan = step.plan
        val was = step.was
        this.toScreen = toScreen

        // Lines without a region or with blank text are ignored.
        val adapted = lines.filter { it.region != null && !it.text.isBlank() }
        // Pairs of (as read, where it is now). A line that moved from the page
        // into a bar since the frame was read is dropped.
        val kept: List<Pair<OcrLine, OcrLine>> = if (frame == null) adapted.map { it to it }
        else {
            // Each read line is moved to where motion locates it in the latest frame; with no
            // frame, positions stay as read.
            val located = adapted.zip(adapted.movedTo(motion.locate(frame, adapted.map { it.region })))
            located.filter { (a, b) ->
                val from = a.region
                val to = b.region
                !(from != null && to != null && !motion.inBar(from, frame) && motion.inBar(to, motion.latest))
            }
        }
        val read = kept.map { (_, b) -> b }

        val cache = scheduler.cache
        // Where each cached line stood when the read was taken.
        val before = cache.indices.map { i -> was[tracks[i].id] ?: cache[i].region }
        val bands = (plan as? OcrPlan.Bands)?.bands
        // Unclaimed lines joined after the read was planned; they may be matched but are never
        // removed by this read.
        val unclaimed = cache.indices.filter { !was.containsKey(tracks[it].id) }
        // Claimed lines were known at plan time and, for a band plan, overlap a read band; only
        // these can be marked gone.
        val claimed = cache.indices.filter { i ->
            if (unclaimed.contains(i)) false
            else {
                val rect = before[i]
                bands == null || rect == null || bands.any { rect.y < it.bottom && rect.y + rect.h > it.top }
            }
        }
        val covers = frame?.covers ?: emptyList()

        val matchedTo = IntArray(read.size) { -1 }
        // A changed text that is only covered keeps the cached line.
        val reused = BooleanArray(read.size)
        val reusedRecalled = BooleanArray(read.size)
        val taken = HashSet<Int>()
        // Every pair with a positive score is sorted best first and taken greedily, one read per
        // cache line. A cache line scoring 1.6 with read 0 and 0.4 with read 1 takes read 0.
        val pairs = buildList {
            for (j in read.indices) {
                for (i in claimed + unclaimed) {
                    val score = sameLineScore(cache[i], read[j])
                    if (score > 0f) add(Triple(score, i, j))
                }
            }
        }.sortedByDescending { it.first }
        val recheck = ArrayList<DropRect>()
        for ((_, i, j) in pairs) {
            if (matchedTo[j] >= 0 || taken.contains(i)) continue
            matchedTo[j] = i
            taken.add(i)
            // Matching normalized text needs no further check.
            if (norm(cache[i].text) == norm(read[j].text)) continue
            val old = before[i]
            val from = kept[j].first.region
            // Changed text under a cover that overlaps both the old rect and the read rect widened
            // by half the old height on each side keeps the cached line. An old height of 20
            // widens the rect by 10 per side.
            if (old != null && from != null) {
                val pad = old.h / 2
                val wide = DropRect(from.x - pad, from.y, pad * 2 + from.w, from.h)
                if (covers.any { it.overlaps(old) && it.overlaps(wide) }) {
                    reused[j] = true
                    reusedRecalled[j] = tracks[i].recalled
                    continue
                }
            }
            // Otherwise the region is queued for a re-read, at most 3 times per track.
            if (tracks[i].rechecks < 3) {
                tracks[i].rechecks++
                read[j].region?.let { recheck += it }
            }
        }

        val top = motion.bars.top
        val bottom = if (frame != null) motion.bottom(frame) else Int.MAX_VALUE
        val gone = ArrayList<Long>()
        val stayLines = ArrayList<OcrLine>()
        val stayTracks = ArrayList<Track>()
        for (i in cache.indices) {
            if (taken.contains(i)) continue
            val rect = before[i]
            val track = tracks[i]
            val following = rect != null && motion.tracks.getOrNull(i)
                ?.let { it.patch != null && it.misses == 0 && !it.occluded } == true
            val covered = rect != null && covers.any { it.overlaps(rect) }
            // Near an edge means within one line height of the top bar, or the line's bottom
            // within one height of the bottom bar. With h 20 and a bottom of 500, that is y above
            // 460.
            val nearEdge = rect != null && (rect.y < top + rect.h || 2 * rect.h + rect.y > bottom)
            // A followed line in clear view gets one missed read before it goes.
            val spared = following && !nearEdge && !covered && claimed.contains(i) && track.misses < 1
            if (spared) track.misses++
            if (claimed.contains(i) && !spared && !covered &&
                (!following || !nearEdge || seenMs - track.seenMs >= 8000L)) {
                gone += track.id
                continue
            }
            stayLines += cache[i]
            stayTracks += track
        }

        // Matched reads reuse their track and clear its misses; unmatched reads get a new id. The
        // recalled flag survives only on reused lines.
        val matchedTracks = read.indices.map { j ->
            tracks.getOrNull(matchedTo[j])?.also { track ->
                track.seenMs = seenMs
                track.misses = 0
                if (!reused[j]) track.recalled = false
            } ?: Track(nextId.incrementAndGet(), seenMs)
        }
        // Reused reads keep the cached line instead of the new text.
        val matchedLines = read.indices.map { j -> if (reused[j]) cache[matchedTo[j]] else read[j] }
        // Reused reads whose track was recalled are also added as new lines with new tracks,
        // placed after all others.
        val recalledLines = read.indices.filter { reusedRecalled[it] }.map { read[it] }
        val recalledTracks = recalledLines.map { Track(nextId.incrementAndGet(), seenMs) }
        // The order stay, matched, recalled is used for tracks, cache and motion.follow alike, and
        // the indices passed to reported below depend on it.
        val followed = stayLines + matchedLines + recalledLines
        tracks = stayTracks + matchedTracks + recalledTracks
        motion.follow(followed.map { it.region })
        // A finished read clears pending work; only the rechecks are queued again and marked
        // changed.
        scheduler.pendingDirty = false
        scheduler.pendingRects.clear()
        scheduler.lastPassMs = seenMs
        scheduler.cache = followed
        if (recheck.isNotEmpty()) {
            scheduler.pendingDirty = true
            scheduler.accumulate(recheck)
        }
        val latest = motion.latest
        if (latest != null) for (rect in recheck) changed(rect, latest)
        if (plan == OcrPlan.Full) lastFullPassMs = seenMs

        // Reused lines are not reported again. Index stayLines.size + j is the line's position in
        // followed.
        val fresh = read.indices.filter { !reused[it] }.map { j ->
            reported(stayLines.size + j, matchedTracks[j], matchedLines[j], latest, seenMs)
        }
        val revived = recalledLines.indices.map { k ->
            reported(stayLines.size + matchedLines.size + k, recalledTracks[k], recalledLines[k], latest, seenMs)
        }
        return buildList {
            if (gone.isNotEmpty()) add(EngineEvent.TextGone(gone))
            // TextRead is always added, even when empty.
            add(EngineEvent.TextRead(fresh + revived))
        }
    }

    /**
     * Requires a line with a region. It updates the track's reported position, hidden amounts and
     * time, then builds the event from those values, so every report re-bases later moves.
     */
    fun reported(i: Int, track: Track, line: OcrLine, frame: MotionFrame?, reportedMs: Long): TrackedLine {
        val region = line.region!!
        val sx = if (motion.fixed(i)) 0f else leadX
        val sy = if (motion.fixed(i)) 0f else leadY
        track.atX = region.x + sx
        track.atY = region.y + sy
        track.hidTop = hiddenAbove(i, region)
        track.hidBottom = hiddenBelow(i, region, frame)
        track.reportedMs = reportedMs
        // Boxes are clipped to the visible part of the line.
        val top = track.atY + track.hidTop
        val bottom = max(top, region.y + region.h + sy - track.hidBottom)
        val cut = track.hidTop > 0f || track.hidBottom > 0f
        val moved = listOf(line).mapBoxes { b ->
            val x = b.x + sx
            val y = b.y + sy
            if (!cut) b.copy(x = x, y = y)
            else {
                // Boxes are clamped into the band with at least 1 px height. With a band of
                // 100..140, a box at y 90 and h 20 becomes y 100 and h 10.
                val clippedY = y.coerceIn(top, bottom)
                b.copy(x = x, y = clippedY,
                    h = max(1f, (y + b.h).coerceIn(top, bottom) - clippedY))
            }
        }
        val id = track.id
        val factor = toScreen
        val seen = moved.mapNotNull { movedLine ->
            val bb = movedLine.region
            if (bb == null || movedLine.text.isBlank()) return@mapNotNull null
            val rect = bb.scaled(factor)
            val words = movedLine.words
            // Glyph boxes come from each word, or from the word's own box when it has no glyphs;
            // more than 512 in total sends none.
            val glyphs = if (words.isEmpty() || words.all { it.glyphs.isEmpty() }) emptyList()
            else {
                val all = ArrayList<DropRect>()
                for (word in words) {
                    all.addAll(word.glyphs.ifEmpty { word.region?.let { listOf(it) } ?: emptyList() })
                }
                (if (all.size <= 512) all else emptyList()).map { it.scaled(factor) }
            }
            // Words with no region or blank text are left out.
            EngineEvent.TextSeen(movedLine.text, rect, words.mapNotNull { word ->
                val wordRegion = word.region
                if (wordRegion == null || word.text.isBlank()) null
                else TextWord(word.text, wordRegion.scaled(factor))
            }, glyphs)
        }.single()
        return TrackedLine(id, seen)
    }

    // Reports every followed line again at a fixed interval.
    fun resync(resyncedMs: Long): EngineEvent.TextRead? {
        // Runs at most every RESYNC_MS. The time is recorded even when there are no tracks, and
        // holds is delayed as well.
        if (resyncedMs - this.resyncedMs < RESYNC_MS) return null
        this.resyncedMs = resyncedMs
        heldMs = resyncedMs
        if (tracks.isEmpty()) return null
        val cache = scheduler.cache
        val latest = motion.latest
        // Each track is reported with the cache line at the same index.
        return EngineEvent.TextRead(tracks.mapIndexed { i, track -> reported(i, track, cache[i], latest, resyncedMs) })
    }

    // Zero moves for lines that did not move, at most once per hold interval.
    fun holds(nowMs: Long, sure: List<TrackMove>, coveredOnly: Boolean): List<TrackMove> {
        // At most once per HOLD_MS. Tracks already in sure are skipped; with coveredOnly, only
        // lines whose region overlaps a cover get a zero move.
        if (nowMs - heldMs < HOLD_MS) return emptyList()
        heldMs = nowMs
        val settled = sure.mapTo(HashSet()) { it.track }
        val covers = motion.latest?.covers ?: emptyList()
        val cache = scheduler.cache
        return tracks.indices.filter { i ->
            !settled.contains(tracks[i].id) && (!coveredOnly || cache[i].region.let { region ->
                region != null && covers.any { cover -> cover.overlaps(region) }
            })
        }.map {
            TrackMove(tracks[it].id, 0f, 0f)
        }
    }

    companion object {
        /**
         * Shared by all instances, so ids stay unique across trackers in one process.
         */
        val nextId = AtomicLong()

        private const val HOLD_MS = 300L
        private const val RESYNC_MS = 3000L
        private const val EVICT_AFTER = 8
        private const val REVEAL = 1f
        private const val TRACKABLE = 1f
        private const val ANCHOR_REFRESH = 200L
        private const val TRANSIT = 0f
        private const val CUT_LEAD = 85f

        /**
         * Rounds to the nearest whole number; 2.5 gives "3".
         */
        fun fmt(f: Float): String = Math.round(f).toString()

        // Lower-case letters and digits only.
        fun norm(s: String): String {
            // For example "Total: 4.50" becomes "total450".
            val lower = s.lowercase(Locale.ROOT)
            val builder = StringBuilder()
            for (c in lower) {
                if (c.isLetterOrDigit()) builder.append(c)
            }
            return builder.toString()
        }

        // Overlap of the two lines, plus one when their texts match; 0 when they overlap too little.
        internal fun sameLineScore(old: OcrLine, new: OcrLine): Float {
            val a = old.region ?: return 0f
            val b = new.region ?: return 0f
            // The result is 0, or from 0.3 to 2. IoU 0.5 with texts "Total:" and "total" gives
            // 1.5.
            val iou = a.iou(b)
            if (iou < 0.3f) return 0f
            return iou + if (norm(old.text) == norm(new.text)) 1f else 0f
        }
    }
}
