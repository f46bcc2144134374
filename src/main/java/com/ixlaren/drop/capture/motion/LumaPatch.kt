package com.ixlaren.drop.capture.motion

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * An 8-bit grayscale patch matched by normalized cross-correlation. [cols]/[rows] are the sampled columns/rows, measured from the patch's
 * top-left; [values] holds the samples row by row as one flat byte array, with [rowSums], [colSums], [sum] and [variance] precomputed over them.
 */

class LumaPatch(
    val box: PxBox,
    val cols: IntArray,
    val rows: IntArray,
    val values: ByteArray,
    val rowSums: LongArray,
    val colSums: LongArray,
    val sum: Long,
    val variance: Double,
) {

    /** Fewest sampled rows that must be in view for a vertical offset to be scored. */
    val minRows = maxOf(3, ceil(rows.size * 0.25f).toInt())

    /**
     * Candidate vertical offsets within [center] ± [radius], ranked by the SAD between the frame's row sums over the sampled columns at [xOff]
     * and [rowSums], plus a penalty for distance from [center]. Returns up to [count] offsets, or none when fewer than [minRows] sampled rows
     * could be in view between [top] and [bottom].
     */
    fun bestRows(luma: ByteArray, stride: Int, top: Int, bottom: Int, xOff: Int, center: Int, radius: Int, count: Int): List<Int> {
        // With fewer than three sampled rows, minRows exceeds rows.size, so such a patch never
        // yields candidates.
        if (rows.size < minRows || bottom <= top) return emptyList()
        // Lowest offset that still puts the last minRows sampled rows at or below top. Example:
        // rows 0,4,…,28 with minRows 3 give top − 20.
        val dy = maxOf(center - radius, top - rows[rows.size - minRows])
        // Highest offset that keeps the first minRows sampled rows above bottom.
        val dyMax = minOf(center + radius, bottom - 1 - rows[minRows - 1])
        if (dyMax < dy) return emptyList()

        // One sum per frame row the sweep can reach, over the sampled columns: every candidate row reads the same frame rows, so they're
        // summed once.
        val sweepFrom = maxOf(top, dy)
        val sweepTo = minOf(bottom, box.h + dyMax)
        val means = LongArray(sweepTo - sweepFrom) { k ->
            var sum = 0L
            var off = (sweepFrom + k) * stride + xOff
            for (x in cols) sum += (luma[off + x].toInt() and 0xFF)
            sum
        }

        // Penalty per row of distance from the center.
        val colunderAvg = cols.size * 0.25

        // Keep the best `count` rows, each more than three rows from every other kept one.
        val span = dyMax - dy + 1
        val cost = DoubleArray(span)
        for (j in cost.indices) {
            val row = dy + j
            val firstView = firstInView(row, top)
            val endView = endInView(row, bottom)
            var sad = 0L
            for (vi in firstView until endView) sad += kotlin.math.abs(means[row + rows[vi] - sweepFrom] - rowSums[vi])
            val viewRows = endView - firstView
            // SAD is scaled to the full row count so partly visible offsets compete with full
            // ones: 4 of 8 rows in view doubles it. With 16 columns, each row from center adds 4.
            cost[j] = if (viewRows < minRows) Double.MAX_VALUE else kotlin.math.abs(row - center) * colunderAvg + sad.toDouble() * rows.size / viewRows
        }
        val result = ArrayList<Int>(count)
        repeat(count) {
            // Returns early, with fewer than count offsets, once every offset is taken or blanked.
            val best = (cost.indices).filter { cost[it] != Double.MAX_VALUE }.minByOrNull { cost[it] } ?: return result
            result.add(dy + best)
            // Blanks the pick and three rows either side, so kept offsets are at least four rows
            // apart.
            for (j in maxOf(0, best - 3)..minOf(span - 1, best + 3)) cost[j] = Double.MAX_VALUE
        }
        return result
    }
    fun endInView(row: Int, bottom: Int): Int {
        var end = rows.size
        // Index one past the last sampled row above bottom; relies on rows ascending.
        while (end > 0 && rows[end - 1] + row >= bottom) end--
        return end
    }

    /**
     * Finds this patch near ([guessX], [guessY]): candidate rows from [bestRows] within ±[radiusY], then for each an x sweep of ±[radiusX] on
     * column sums, and the NCC [score] of the result. Rows outside [[top], [bottom]) are left out. Returns the best-scoring hit, or null when the
     * patch is wider than the frame or nothing was found.
     */
    fun find(luma: ByteArray, frameWidth: Int, guessX: Int, guessY: Int, radiusX: Int, radiusY: Int, top: Int, bottom: Int): Hit? {
        if (box.w > frameWidth) return null
        var best: Hit? = null
        // Clamped so the whole patch fits across the frame.
        val x0 = guessX.coerceIn(0, frameWidth - box.w)

        val bestRow = bestRows(luma, frameWidth, top, bottom, x0, guessY, radiusY, 3)
        for (candidate in bestRow) {
            var row = candidate
            val xMin = maxOf(0, x0 - radiusX)
            val xMax = minOf(frameWidth - box.w, x0 + radiusX)
            var bestX = x0
            // With no room to sweep, x0 is kept.
            if (xMax > xMin) {
                // Column sums over the rows in view, for every frame column the sweep can reach.
                val width = xMax - xMin + box.w
                val sums = LongArray(width)
                val firstView = firstInView(row, top)
                val endView = endInView(row, bottom)
                // A partly visible patch is compared on its own column sums over the same rows.
                val partial = endView - firstView < rows.size
                // Both sides must cover the same rows, so a partly visible patch gets column sums
                // over only the rows in view.
                val patchSums = if (partial) LongArray(cols.size) else colSums
                for (r in firstView until endView) {
                    val base = (row + rows[r]) * frameWidth + xMin
                    for (k in 0 until width) sums[k] += (luma[base + k].toInt() and 0xFF)
                    if (partial) {
                        for (j in cols.indices) patchSums[j] += (values[cols.size * r + j].toInt() and 0xFF)
                    }
                }

                // SAD of the column sums plus a penalty for distance from the guess.
                val colWeight = rows.size * 0.25
                var bestCost = Double.MAX_VALUE
                for (x in xMin..xMax) {
                    var sad = 0L
                    for (j in cols.indices) sad += abs(sums[x - xMin + cols[j]] - patchSums[j])
                    val cost = abs(x - x0) * colWeight + sad
                    // Strict less-than keeps the leftmost x on a tie.
                    if (cost < bestCost) { bestCost = cost; bestX = x }
                }
            }
            // A shifted column gets its row re-checked nearby.
            if (bestX != x0) {
                // A candidate whose row can't be found again near the new x is dropped.
                row = bestRows(luma, frameWidth, top, bottom, bestX, row, 2, 1).firstOrNull() ?: continue
            }
            val score = score(luma, frameWidth, top, bottom, bestX, row)
            // On equal scores the earlier, lower-cost row wins.
            if (best == null || score > best.score) best = Hit(bestX, row, score)
        }
        return best
    }

    /**
     * Index of the first sampled row at or below top; relies on rows ascending.
     */
    fun firstInView(row: Int, top: Int): Int {
        var start = 0
        while (start < rows. size && rows[start] + row < top) start++
        return start
    }

    /**
     * NCC of the patch placed with its top-left at ([x], [row]); sampled rows outside [[top], [bottom]) are excluded, so a partly visible patch
     * is correlated on what's in view. Returns 0 when nothing is in view or either side has too little variance.
     */
    fun score(luma: ByteArray, stride: Int, top: Int, bottom: Int, x: Int, row: Int): Float {
        val firstView = firstInView(row, top)
        val endView = endInView(row, bottom)
        if (endView <= firstView) return 0f
        // values is row by row, so this is the first sample of the first row in view, matching the
        // frame loop's order.
        var vi = cols.size * firstView
        var sumP = 0L
        var sumP2 = 0L
        var sumPT = 0L
        for (r in firstView until endView) {
            val base = (row + rows[r]) * stride + x
            for (c in cols) {
                val p = (luma[base + c].toInt() and 0xFF).toLong()
                sumP += p
                sumP2 += p * p
                sumPT += p * (values[vi++].toInt() and 0xFF)
            }
        }

        // A fully visible patch uses its precomputed totals; otherwise they're summed over the rows in view.
        val n = ((endView - firstView) * cols.size).toDouble()
        val sum = if (endView - firstView == rows.size) this.sum else {
            var s = 0L
            var v2 = cols.size * firstView
            while (v2 < vi) { s += values[v2++].toInt() and 0xFF }
            s
        }
        val variance = if (endView - firstView == rows.size) this.variance else {
            var s2 = 0L
            var v2 = cols.size * firstView
            while (v2 < vi) { val v = (values[v2++].toInt() and 0xFF).toLong(); s2 += v * v }
            // Like patchVar, a sum of squared deviations, not divided by n.
            s2 - sum.toDouble() * sum / n
        }
        val patchVar = sumP2 - sumP.toDouble() * sumP / n
        // 9·n means an average squared deviation under 9, a spread of about 3 gray levels.
        if (patchVar < 9 * n || variance < 9 * n) return 0f // low variance: NCC is unstable, ignore
        val cross = sumPT - sumP.toDouble() * sum / n
        // Pearson correlation, so the result lies within [-1, 1].
        return (cross / sqrt(patchVar * variance)).toFloat()
    }

    data class Hit(val x: Int, val y: Int, val score: Float)
}
