/*
 * Turns capture frames into grayscale motion frames and keeps located regions attached to moving
 * content between slower detections. onFrame runs once per frame. It builds an 8-bin row profile
 * and estimates one vertical shift for the whole frame. It then updates the still bars at the top
 * and bottom, searches each track's luma patch, accepts the hits that agree with the shift and
 * publishes the moved rects. follow replaces the tracks after a detection, and locate carries
 * rects read from an older frame forward using the scroll history and a patch search. These calls
 * share latest, the profiles, the bars and the scroll history, and they expect frames in timestamp
 * order.
 */
package com.ixlaren.drop.capture.motion

import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.DropRect
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt


/**
 * Returns null when the detection frame has no luma. Covers are multiplied by the reciprocal of
 * toScreenScale. With a scale of 2, a cover at x 101 floors to pixel 50, and a width of 41 becomes
 * round(20.5) + 1 = 22.
 */
internal fun DetectionFrame.motionFrame(): MotionFrame? {
        val luma = this.luma ?: return null
        // Covers are scaled from screen coordinates into bitmap pixels, padded by a pixel.
        val s = 1f / toScreenScale
    val boxes = covers.mapTo(ArrayList<PxBox>()) { r ->
        PxBox(floor(r.x * s).toInt(), floor(r.y * s).toInt(), (r.w * s).roundToInt() + 1, (r.h * s).roundToInt() + 1)
    }
    return MotionFrame(luma, bitmap.width, bitmap.height, timestampMs, contentVersion, boxes)
}

/** Tracks located regions across frames by luma patches and whole-frame scroll estimates. */
class RegionMotion(
    /** Minimum score for a searched patch hit. */
    val minScore: Float,
    /** Rows of context above and below a region's patch. */
    val contextPx: Int,
) {
    /**
     * One entry per rect passed to follow, in the same order; null entries keep the indices
     * aligned with the lists onFrame returns.
     */
    var tracks: List<Track?> = emptyList()
    val shifts = FrameShift()
    /**
     * Pairs of (timestamp, accumulated scroll in px), one per frame with new content, trimmed to
     * 120 entries; scrollAt reads it so locate can take the difference between two times.
     */
    val scrolled = ArrayDeque<Pair<Long, Float>>()
    /**
     * Timestamp of the last frame whose scroll delta was non-zero.
     */
    var scrolledMs = Long.MIN_VALUE
    val bars = StillBars()
    /**
     * Newest frame seen; onFrame and locate never move it back in time.
     */
    var latest: MotionFrame? = null
    // row profiles of the previous and the current frame
    var before: FrameShift.Profile? = null
    var profile: FrameShift.Profile? = null
    /**
     * Integer whole-frame shift of the last frame, or null when no shift reached 0.25 confidence.
     */
    var stepDy: Int? = null
    /**
     * stepVy of the frame before, so sharedVelocity can require two steps with motion in a row.
     */
    var lastVy = 0f
    var stepVy = 0f  // scroll velocity of the last step, px/ms
    /**
     * Running sum of absolute scroll deltas; it never decreases.
     */
    var travelled = 0f
    // bumped whenever the screen geometry or the bars are reset
    var screen = 0
    // Row intervals of the last frame that changed like fresh content rather than scrolled.
    var changes: List<IntRange>? = null

    /**
     * region is the last patch fix and shown is the last published rect. offX/offY give the
     * patch's top-left minus the region's. vx/vy are in px per ms, and atMs is the time of the
     * last fix. stillScrolls counts scrolling frames in which a fresh fix left the region in
     * place. Fixed tracks sit in a bar and ignore the step.
     */
    class Track(
        var region: DropRect,
        val patch: LumaPatch?,
        var fixed: Boolean,
        val offX: Float, val offY: Float,
        var vx: Float, var vy: Float,
        var atMs: Long,
        var stillScrolls: Int = 0,
    ) {
        /** frames without a fresh fix */
        var misses = 0
        /** last published rect */
        var shown = region
        /**
         * True when this frame gave no fix and a cover overlaps the shown rect; an occluded track
         * is not counted as a miss.
         */
        var occluded = false
    }

    /** Accumulated scroll of the latest frame. */
    val scroll: Float
        get() = scrolled.lastOrNull()?.second ?: 0f

    // Whether track i sits in a still bar.
    fun fixed(i: Int) = tracks.getOrNull(i)?.fixed == true

    /**
     * First row of the bottom bar.
     */
    fun bottom(frame: MotionFrame) = frame.height - bars.bottom

    /**
     * True when the rect ends at or above the top bar's edge or starts at or below the bottom bar;
     * always false without a frame.
     */
    fun inBar(rect: DropRect, frame: MotionFrame?): Boolean =
        frame != null && (rect.y + rect.h <= bars.top || rect.y >= bottom(frame))

    /**
     * Cuts a patch around rect, padded 2 px on each side plus contextPx rows above and below. It
     * is clipped to the frame and, unless ignoreCovers, to the rows between the bars. Example:
     * contextPx 8 and a 40 by 20 rect at (100, 200) give a box at (98, 190) of 44 by 40 before
     * clipping.
     */
    fun patchFor(frame: MotionFrame, rect: DropRect, ignoreCovers: Boolean): LumaPatch? {
        val luma = frame.luma
        val w = frame.width
        val x = floor(rect.x).toInt() - 2; val y = floor(rect.y).toInt() - 2 - contextPx
        val pw = rect.w.roundToInt() + 4
        val ph = (contextPx + 2) * 2 + rect.h.roundToInt()
        val covers = frame.covers
        val bs = if (ignoreCovers) 0 else bars.top
        val be = if (ignoreCovers) frame.height else bottom(frame)
        // With no context rows, at least half the intended height must survive clipping, and a
        // cover counts as spanning the full height if it reaches within 2 rows of both edges.
        val hEx = if (contextPx == 0) 0.5f else 0f
        val hIn = if (contextPx == 0) 2 else 0
        val ax = maxOf(0, x); val ay = maxOf(bs, y)
        val aw = minOf(w, x + pw) - ax; val ah = minOf(be, y + ph) - ay
        val box = PxBox(ax, ay, aw, ah)
        // Rejected when the clipped box is under 4 columns or under 3 rows.
        if (aw < 4 || ah < 3 || ah < ph * hEx) return null
        // Covers spanning the patch's full height mask columns; others mask rows.
        val cx = BooleanArray(aw); val cy = BooleanArray(ah)
        for (c in covers) {
            if (!c.overlaps(box)) continue
            val cBody = c.y <= ay + hIn && c.y + c.h >= ay + ah - hIn
            if (cBody) for (i in maxOf(0, c.x - ax) ..< minOf(aw, c.x + c.w - ax)) cx[i] = true
            else for (j in maxOf(0, c.y - ay) ..< minOf(ah, c.y + c.h - ay)) cy[j] = true
        }
        // Indices of the unmasked columns and rows, relative to the box; they become the patch's
        // cols and rows.
        val gx = (0..<aw).filter { !cx[it] }
        val gy = (0..<ah).filter { !cy[it] }
        if (gx.size < 4 || gy.size < 3) return null
        // Samples are stored row by row over the kept rows and columns, so LumaPatch reads values
        // at cols.size * row + col.
        val bs2 = ByteArray(gx.size * gy.size)
        val rows = LongArray(gy.size); val cols = LongArray(gx.size)
        var s = 0L; var ss = 0L; var i = 0
        for (row in gy.indices) {
            val r = (ay + gy[row]) * w + ax
            for (col in gx.indices) {
                val v = luma[r + gx[col]].toInt() and 0xFF
                bs2[i++] = v.toByte(); rows[row] += v; cols[col] += v
                s += v; ss += v.toLong() * v
            }
        }
        // A near-uniform patch correlates ~1.0 against anything.
        val n = bs2.size.toDouble()
        // This is n times the variance; below 9n the spread per sample is under 3 grey levels.
        val stddev = ss - s.toDouble() * s / n
        if (stddev < n * 9) return null
        return LumaPatch(box, gx.toIntArray(), gy.toIntArray(), bs2, rows, cols, s, stddev)
    }

    /** Starts tracks for freshly located rects, carrying velocity from the nearest old track. */
    fun follow(shown: List<DropRect?>) {
        val f = latest
        val old = tracks
        // Each new rect takes its velocity from the nearest patched old track. It keeps that
        // track's stillScrolls only when the old shown rect has an iou of at least 0.5 with it.
        tracks = shown.map {
            if (it == null) return@map null
            val prev = nearest(it, old)
            // A rect in a bar gets a patch cut with covers and bars ignored, so the patch can lie
            // inside the bar.
            val fixed = inBar(it, f)
            val patch = if (f != null) patchFor(f, it, fixed) else null
            // Unclipped, the offsets are -2 and -2 - contextPx.
            Track(it, patch, fixed,
                if (patch != null) patch.box.x - it.x else 0f,
                if (patch != null) patch.box.y - it.y else 0f,
                prev?.vx ?: 0f, prev?.vy ?: 0f,
                f?.timestampMs ?: 0L,
                if (prev != null && prev.shown.iou(it) >= 0.5f) prev.stillScrolls else 0)
        }
    }

    /** Maps rects read from an older frame onto the latest frame. */
    fun locate(read: MotionFrame, rects: List<DropRect?>): List<DropRect?> {
        val now = latest
        // Only rects read from a frame no newer than latest are mapped; a newer read frame becomes
        // latest, and its rects come back unchanged.
        if (now != null && now.timestampMs >= read.timestampMs) {
            // The same frame, unchanged content or a different size leave the rects as read.
            if (now !== read && now.contentVersion != read.contentVersion
                && now.width == read.width && now.height == read.height) {
                val dt = (now.timestampMs - read.timestampMs).toFloat()
                // Scroll between the two frames, taken from the history; null if either time
                // predates it.
                val step = scrollAt(now.timestampMs)?.let { a ->
                    scrollAt(read.timestampMs)?.let { b -> (a - b).roundToInt() }
                }
                val bottom = bottom(now)
                return rects.map { r ->
                    if (r == null || inBar(r, read)) return@map r
                    // Velocity is used only from a nearest track fixed within 150 ms of now.
                    val track = nearest(r, tracks)?.takeIf { now.timestampMs - it.atMs <= 150L }
                    val px = (track?.vx ?: 0f) * dt
                    val py = (track?.vy ?: 0f) * dt
                    val patch = patchFor(read, r, false)
                    var hit: LumaPatch.Hit? = null
                    if (patch != null) {
                        val box = patch.box
                        // Search radii grow 1 px per 20 ms (200 ms adds 10) plus half the
                        // predicted travel, capped at 48 horizontally and 120 vertically.
                        val ext = dt / 20f
                        val searched = patch.find(now.luma, now.width,
                            (box.x + px).roundToInt(), (box.y + py).roundToInt(),
                            minOf(48, (abs(px) / 2f + 8f + ext).roundToInt()),
                            minOf(120, (abs(py) / 2f + 32f + ext).roundToInt()), bars.top, bottom)
                        // A second, narrow search at the scroll-step position, ±4 columns and
                        // ±(|stepDy| + 6) rows.
                        hit = step?.let {
                            patch.find(now.luma, now.width, box.x, box.y + it, 4, abs(stepDy ?: 0) + 6, bars.top, bottom)
                        }
                        // The step hit is kept only when it scores strictly higher; otherwise the
                        // wide search wins.
                        if (searched != null && (hit == null || !(hit.score > searched.score))) hit = searched
                    }
                    // Fallback order: a hit at or above minScore moves the rect by the patch's
                    // displacement, then the scroll step moves it vertically, then the track
                    // velocity extrapolates it.
                    if (patch != null && hit != null && hit.score >= minScore)
                        r.copy(x = r.x + (hit.x - patch.box.x), y = r.y + (hit.y - patch.box.y))
                    else if (step != null) r.copy(y = r.y + step)
                    else r.copy(x = r.x + px, y = r.y + py)
                }
            }
            return rects
        }
        latest = read
        return rects
    }

    /** Advances the tracks to a new frame; returns the shown rects when any moved, else null. */
    fun onFrame(f: MotionFrame): ArrayList<DropRect?>? {
        val prev = latest
        // Older frames are dropped without touching any state.
        if (prev != null && f.timestampMs < prev.timestampMs) return null
        latest = f
        // A size change resets the bars and the profile and starts a new screen.
        if (prev != null && (prev.width != f.width || prev.height != f.height)) {
            bars.count = 0; bars.top = 0; bars.bottom = 0
            profile = null; screen++
        }
        // Same content = no fresh picture, so no motion.
        if (prev != null && prev.contentVersion == f.contentVersion) {
            // With no new content stepVy is zeroed, so the next frame predicts no motion, and
            // changes becomes empty rather than null.
            stepVy = 0f; changes = emptyList(); return null
        }
        val strip = f.luma
        val fw = f.width; val fh = f.height
        // Row profile: per row, luma sums of 8 column bins; the last one is cached by buffer.
        val last = FrameShift.last
        // The cached profile is reused only for the very same buffer object with a matching size.
        val p = if (last != null && last.first === strip && last.second.width == fw && last.second.height == fh) last.second
        else {
            val sums = IntArray(fh * 8)
            // Each bin spans fw / 8 columns; the up to 7 columns left over at the right fall into
            // no bin.
            val bin = fw / 8
            for (y in 0..<fh) {
                val row = y * fw
                for (c in 0..<8) {
                    var s = 0
                    for (x in c * bin ..< c * bin + bin) s += strip[row + x].toInt() and 0xFF
                    sums[y * 8 + c] = s
                }
            }
            FrameShift.Profile(fw, fh, sums).also { FrameShift.last = Pair(strip, it) }
        }
        // before keeps the previous profile for the fresh-row scan below; profile is replaced even
        // when no shift is found.
        val prevP = profile; before = prevP; profile = p
        val dt = if (prev != null) (f.timestampMs - prev.timestampMs).toFloat() else 0f

        // Whole-frame vertical shift in -160..160, biased toward the predicted step.
        var shift: FrameShift.Shift? = null
        // Needs a previous profile and positive elapsed time. predicted is the step the last
        // velocity implies: 0.5 px/ms over 16 ms gives 8.
        if (prevP != null && dt > 0f) {
            val predicted = (stepVy * dt).roundToInt()
            if (prevP.height == p.height) {
                // lo and hi bound the rows left inside the two edge counts from stillEdges; with
                // under 16 rows left, the result is a confident zero shift.
                val edges = FrameShift.stillEdges(prevP, p)
                val lo = edges.first
                val hi = p.height - edges.second
                if (hi - lo < 16) {
                    shift = FrameShift.Shift(1f, 0f, 0)
                } else {
                    val tol = p.width.toLong() * 48
                    // Index k stands for a shift of k - 160. The coarse pass calls findCost with 8
                    // as its last argument, and the refinement calls it with 1. Double.MAX_VALUE
                    // marks an unusable shift.
                    val costs = DoubleArray(321) { FrameShift.findCost(lo, hi, tol, prevP, p, it - 160, 8) }
                    val open = BooleanArray(321) { costs[it] != Double.MAX_VALUE }
                    fun biased(k: Int) = FrameShift.findBiased(costs, shifts, predicted, k)
                    // refine around the three best coarse candidates
                    repeat(3) {
                        // Each round picks the open candidate with the lowest biased cost and
                        // recomputes its ±3 neighbours. It then closes ±4, so the next round picks
                        // elsewhere.
                        var pick = -1
                        for (k in 0..<321) if (open[k] && (pick < 0 || biased(k) < biased(pick))) pick = k
                        if (pick >= 0) {
                            for (k in maxOf(0, pick - 3)..minOf(320, pick + 3))
                                if (open[k]) costs[k] = FrameShift.findCost(lo, hi, tol, prevP, p, k - 160, 1)
                            for (k in maxOf(0, pick - 4)..minOf(320, pick + 4)) open[k] = false
                        }
                    }
                    var best = -1
                    // best is chosen over every index and is then rejected if its raw cost is
                    // unusable.
                    for (k in 0..<321) if (best < 0 || biased(k) < biased(best)) best = k
                    if (best >= 0 && costs[best] != Double.MAX_VALUE) {
                        // Confidence compares the best biased cost with the lowest one more than 4
                        // indices away, floored at half the mean. Best 30 and other 120 give 1 -
                        // 30/120 = 0.75. With no distant candidate, confidence is 1.
                        var other = Double.MAX_VALUE
                        var n = 0
                        var sum = 0.0
                        for (k in 0..<321) if (costs[k] != Double.MAX_VALUE) {
                            val b = biased(k)
                            sum += b; n++
                            if (abs(k - best) > 4) other = min(other, b)
                        }
                        if (other != Double.MAX_VALUE) other = max(other, 0.5 * (sum / n))
                        val confidence = if (!(other <= 0.0) && other != Double.MAX_VALUE)
                            (1 - biased(best) / other).toFloat().coerceIn(0f, 1f) else 1f
                        val dy = best - 160
                        // sub-pixel offset from the neighbouring costs
                        val left = costs.getOrNull(best - 1)
                        val right = costs.getOrNull(best + 1)
                        // Parabola through the neighbours: left 50, best 20 and right 80 give a
                        // curve of 60 and sub = -30/120 = -0.25, clamped to ±0.5.
                        val sub = if (left != null && right != null) {
                            val curve = max(left, right) - costs[best]
                            if (left != Double.MAX_VALUE && right != Double.MAX_VALUE && !(curve <= 0.0))
                                ((left - right) / (2 * curve)).toFloat().coerceIn(-0.5f, 0.5f)
                            else 0f
                        } else 0f
                        shift = FrameShift.Shift(confidence, dy + sub, dy)
                    }
                }
            }
        }
        // Shifts under 0.25 confidence count as no shift.
        if (shift != null && !(shift.confidence >= 0.25f)) shift = null
        val dyNow = shift?.dy
        stepDy = dyNow
        lastVy = stepVy
        // In px per ms: an exact shift of 10.5 over 21 ms gives 0.5.
        stepVy = if (shift != null) shift.exact / dt else 0f

        // Bar edges: rows at the top and bottom that did not scroll with the content.
        val sDy = dyNow ?: 0
        // Bar edges are estimated again only on frames with a non-zero integer shift.
        if (prevP != null && sDy != 0) {
            val edges = if (prevP.height != p.height) Pair(0, 0)
            else if (sDy != 0) {
                val tol = p.width.toLong() * 2
                var vLo = 0
                // vLo counts rows down from the top until barEdgesScrolled returns true; vHi does
                // the same up from the bottom and never passes vLo.
                while (vLo < p.height && !FrameShift.barEdgesScrolled(sDy, p.height, shifts, prevP, p, tol, vLo, 1)) vLo++
                var vHi = 0
                while (vHi < p.height - vLo &&
                    !FrameShift.barEdgesScrolled(sDy, p.height, shifts, prevP, p, tol, p.height - 1 - vHi, -1)) vHi++
                Pair(vLo, vHi)
            } else FrameShift.stillEdges(prevP, p)
            // An 8-slot ring indexed by the growing count, so the window stays at 8 once it has
            // filled.
            bars.tops[bars.count % 8] = edges.first
            bars.bottoms[bars.count % 8] = edges.second
            val n = bars.count + 1; bars.count = n
            // bars are the minimum over the last 8 estimates, once there are 3
            val changed = if (n < 3) false else {
                val window = minOf(n, 8)
                val was = Pair(bars.top, bars.bottom)
                // Taking the minimum lets one thin estimate shrink a bar at once: tops of 40, 40
                // and 12 give a top bar of 12.
                bars.top = (0..<window).minOf { bars.tops[it] }
                bars.bottom = (0..<window).minOf { bars.bottoms[it] }
                was != Pair(bars.top, bars.bottom)
            }
            // A track stays fixed only while its shown rect is in a bar. Becoming fixed also needs
            // zero misses and either 2 or more still scrolls or occlusion.
            if (changed) for (pt in tracks) pt?.let { it.fixed = inBar(it.shown, f) &&
                (it.fixed || (it.misses == 0 && (it.stillScrolls >= 2 || it.occluded))) }
        }

        // Per-track patch hit in this frame: at the stepped position first, then searched.
        val anchors: List<LumaPatch.Hit?> = tracks.map { pt ->
            val t = pt ?: return@map null
            val base = t.patch ?: return@map null
            val trx = t.offX; val tty = t.offY
            // A track fixed at or after this frame's time gets no hit.
            val age = (f.timestampMs - t.atMs).toFloat()
            if (age <= 0f) return@map null
            // Past the prediction window search from the last fix, not from the extrapolation
            val pred = age <= 600f
            val px = if (pred) t.vx * age else 0f; val py = if (pred) t.vy * age else 0f
            // Fixed tracks skip the step and search the whole frame height, bars included.
            val stepDyNow = if (t.fixed) null else stepDy
            val topNow = if (t.fixed) 0 else bars.top
            val bottomNow = if (t.fixed) f.height else bottom(f)
            val patchX = (t.shown.x + trx).roundToInt()
            val patchY = stepDyNow?.let { (t.shown.y + tty).roundToInt() + it }
            // Fast path: if the patch fits horizontally at the stepped spot with at least minRows
            // sampled rows in view, it is scored there, and a score of 0.9 or more is taken
            // directly.
            val fast = if (patchY != null) {
                base.takeIf {
                    patchX in 0..f.width - it.box.w && it.endInView(patchY, bottomNow) - it.firstInView(patchY, topNow) >= it.minRows
                }?.let { LumaPatch.Hit(patchX, patchY, it.score(f.luma, f.width, topNow, bottomNow, patchX, patchY)) }
            } else null
            if (fast != null && fast.score >= 0.9f) return@map fast
            // Next comes a tight search around the stepped spot, ±4 columns and ±6 rows. Then a
            // wide search runs from the extrapolated region with the same radii as in locate.
            var hit: LumaPatch.Hit? = patchY?.let { base.find(f.luma, f.width, patchX, it, 4, 6, topNow, bottomNow) }
            if (hit == null || !(hit.score >= 0.9f)) {
                val searched = base.find(f.luma, f.width,
                    (t.region.x + trx + px).roundToInt(), (t.region.y + tty + py).roundToInt(),
                    minOf(48, (abs(px) / 2f + 8f + age / 20f).roundToInt()),
                    minOf(120, (abs(py) / 2f + 32f + age / 20f).roundToInt()), topNow, bottomNow)
                // The wide hit replaces a tight one that scores no higher. A final hit under
                // minScore is dropped, but a tight hit of 0.9 or more skips both.
                if (searched != null && (hit == null || !(hit.score > searched.score))) hit = searched
                if (hit == null || !(hit.score >= minScore)) hit = null
            }
            hit
        }
        // Vertical move each non-fixed track's hit implies. Fixed tracks stay home.
        val moves = anchors.mapIndexed { j, h -> tracks[j]?.let { t -> h?.takeIf { !t.fixed }?.let { it.y - t.offY - t.shown.y } } }
        // Without a measured step, the median of 3+ moves stands in for it.
        val voted = moves.filterNotNull()
        // Moves of 3, 5 and 40 with no measured step vote a step of 5.
        val step: Int? = stepDy ?: if (voted.size < 3) null else voted.sorted()[voted.size / 2].roundToInt()

        // With a measured step, stepVy times dt gives back the exact sub-pixel shift; a voted step
        // adds its integer value.
        val delta = if (stepDy != null) stepVy * dt else (step ?: 0).toFloat()
        scrolled.addLast(Pair(f.timestampMs, scroll + delta))
        travelled += abs(delta)
        if (delta != 0f) scrolledMs = f.timestampMs

        val bef = before
        val cur = profile
        // null without a step or without both profiles; a change of height marks the whole frame
        // as changed.
        changes = if (step != null && bef != null && cur != null) {
            val top = bars.top
            val bottom = bottom(f)
            if (bef.height != cur.height) listOf(0 until cur.height)
            else {
                val tol = cur.width.toLong() * 2
                val out = ArrayList<IntRange>()
                var start = -1
                // y runs one past the last row so a run still open at the bottom gets closed; runs
                // shorter than 4 rows are dropped.
                for (y in 0..cur.height) {
                    // fresh: changed in place and not explained by the row it scrolled from
                    val fresh = if (y < cur.height) {
                        // A row is fresh when it differs in place by more than tol and, inside the
                        // scrolling area, its source rows y - step ± 1 match neither within tol
                        // nor at under half the in-place cost. Changed bar rows are always fresh;
                        // rows whose source left the area never are.
                        val cost = FrameShift.rowCost(bef, cur, y, y)
                        if (cost <= tol) false
                        else if (y < top || y >= bottom) true
                        else {
                            val src = y - step
                            if (src < top || src >= bottom) false
                            else {
                                var near = Long.MAX_VALUE
                                for (k in maxOf(top, src - 1)..minOf(bottom - 1, src + 1))
                                    near = minOf(near, FrameShift.rowCost(bef, cur, k, y))
                                !(near <= tol || near * 2 < cost)
                            }
                        }
                    } else false
                    if (fresh && start < 0) start = y
                    if (!fresh && start >= 0) {
                        if (y - start >= 4) out.add(start until y)
                        start = -1
                    }
                }
                out
            }
        } else null
        // Trimmed after the current entry is added, so the newest 120 remain.
        while (scrolled.size > 120) scrolled.removeFirst()

        // live counts the patched, unoccluded tracks; missing counts those among them that got no
        // fix this frame.
        var live = 0; var missing = 0; var anyMoved = false
        for (i in tracks.indices) {
            val t = tracks[i] ?: continue
            val at = t.region
            var hit = anchors[i]
            // A hit must agree with the step, stillness, its own velocity or 3+ other moves.
            if (hit != null && !t.fixed && step != null) {
                val m = moves[i]
                if (m != null) {
                    val vy = if ((f.timestampMs - t.atMs).toFloat() <= 600f) t.vy * dt else 0f
                    val band = abs(step) / 4f + 6f
                    if (!(abs(m - step) <= band) && !(abs(m) <= band) && !(abs(m - vy) <= band)) {
                        val agree = moves.count { it != null && abs(it - m) <= band }
                        if (agree <= 2) hit = null
                    }
                }
            }
            // A track without a patch just follows the step, unless it is fixed.
            var move: DropRect? = if (t.patch == null) {
                if (step != null && !t.fixed) t.shown.copy(y = t.shown.y + step) else null
            } else {
                val age = (f.timestampMs - t.atMs).toFloat()
                if (age <= 0f) null
                else {
                    // After 600 ms without a fix the velocity is cleared, so the next fix sets it
                    // to half the new rate.
                    if (age > 600f) { t.vx = 0f; t.vy = 0f }
                    if (hit != null) {
                        val ox = hit.x - t.offX; val ey = hit.y - t.offY
                        val r0 = t.region
                        // Averaged with the old value: 10 px in 20 ms with a vy of 0.3 gives (0.5
                        // + 0.3) / 2 = 0.4.
                        t.vx = ((ox - r0.x) / age + t.vx) / 2f
                        t.vy = ((ey - r0.y) / age + t.vy) / 2f
                        t.region = r0.copy(x = ox, y = ey); t.atMs = f.timestampMs
                        t.region
                    } else {
                        val dy = if (!t.fixed) step else null
                        // Without a hit, and within 150 ms of the last fix, the shown rect follows
                        // the step, or else the region is extrapolated by velocity; otherwise the
                        // track doesn't move.
                        if (!(age > 150f) && (t.vx != 0f || t.vy != 0f || (dy ?: 0) != 0)) {
                            if (dy != null) t.shown.copy(y = t.shown.y + dy)
                            else t.region.copy(x = t.vx * age + t.region.x, y = t.vy * age + t.region.y)
                        } else null
                    }
                }
            }
            // True when a hit this frame set atMs to the frame's timestamp.
            val engined = f.timestampMs == t.atMs
            if (engined && (stepDy ?: 0) != 0) {
                t.stillScrolls = if (abs(t.region.x - at.x) < 1f && abs(t.region.y - at.y) < 1f) t.stillScrolls + 1 else 0
            }
            // Occlusion counts only without a fix; an occluded track follows the step and is not
            // counted as a miss.
            t.occluded = if (engined) false else f.covers.any { pr -> pr.overlaps(t.shown) }
            if (t.occluded) move = if (step != null && !t.fixed) t.shown.copy(y = t.shown.y + step) else null
            t.misses = if (!engined && !t.occluded) t.misses + 1 else 0
            if (t.patch != null && !t.occluded) { live++; if (t.misses > 0) missing++ }
            if (move != null) {
                // The shown rect changes only on moves of half a pixel or more, and only such a
                // change makes onFrame return a list.
                if (abs(move.x - t.shown.x) >= 0.5f || abs(move.y - t.shown.y) >= 0.5f) { t.shown = move; anyMoved = true }
                // A non-fixed track that moves into a bar gets 8 misses.
                if (!t.fixed && inBar(move, f)) t.misses = 8
            }
        }
        // Most patches lost without a scroll step: treat it as a new screen.
        if (stepDy == null && live >= 3 && missing * 5 >= live * 3) {
            // Five live tracks with 3 missing meet 3 * 5 >= 5 * 3. Tracks that missed or are
            // occluded get 8 misses, the bars reset and changes becomes null.
            for (t in tracks) t?.apply { if (misses > 0 || occluded) misses = 8 }
            bars.count = 0; bars.top = 0; bars.bottom = 0; screen++; changes = null
        }
        // Returns every track's shown rect, including the unmoved ones, with null kept in place
        // for missing tracks.
        return if (anyMoved) tracks.mapTo(ArrayList<DropRect?>(tracks.size)) { it?.shown } else null
    }

    /** Accumulated scroll at time t, or null before the history starts. */
    fun scrollAt(t: Long): Float? = if (scrolled.isEmpty() || t < scrolled.first().first) null else scrolled.lastOrNull { it.first <= t }?.second

    // Shared velocity (vx, vy): the scroll step if measured, else the median of freshly fixed tracks.
    fun sharedVelocity(): Pair<Float, Float> {
        // With a measured step, vx is 0, and the step velocity is reported only when the frame
        // before also had a non-zero one.
        if (stepDy != null) return Pair(0f, if (lastVy != 0f) stepVy else 0f)
        val t = latest?.timestampMs ?: return Pair(0f, 0f)
        // Median over the tracks fixed on the latest frame; with an even count the upper middle
        // value is taken.
        val vs = tracks.filterNotNull().filter { it.patch != null && it.atMs == t }
        return if (vs.isEmpty()) Pair(0f, 0f)
        else Pair(vs.map { it.vx }.sorted()[vs.size / 2], vs.map { it.vy }.sorted()[vs.size / 2])
    }

    /**
     * nearest uses the Manhattan distance between centres and never returns a track without a
     * patch.
     */
    companion object {
        /** Nearest patched track to [rect] by centre distance. */
        @JvmStatic
        fun nearest(rect: DropRect, tracks: List<Track?>): Track? = tracks.filterNotNull()
            .filter { it.patch != null }
            .minByOrNull { abs(it.region.x + it.region.w / 2 - (rect.x + rect.w / 2)) + abs(it.region.y + it.region.h / 2 - (rect.y + rect.h / 2)) }
    }
}
