package com.ixlaren.drop.capture.motion

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Whole-frame vertical shift between two frames, measured on row profiles: per row, the luma sums
 * of 8 column bins.
 */
class FrameShift {

    /** A frame's row profile: 8 column-bin luma sums per row. Arguments come as width, height, sums, not in field order. */
    class Profile(val width: Int, val height: Int, val sums: IntArray)

    /** A measured shift. Arguments come as confidence, exact, dy, not in field order. */
    data class Shift(val confidence: Float, val exact: Float, val dy: Int)

    companion object {
        /** The last profile built, with the luma buffer it was built from. */
        @Volatile
        @JvmField
        var last: Pair<ByteArray, Profile>? = null

        /** Whether the row moved by [direction] rows lines up clearly better than the row staying put. */
        @JvmStatic
        @JvmName("barEdges\$scrolled")
        fun barEdgesScrolled(
            direction: Int,
            height: Int,
            shifts: FrameShift,
            from: Profile,
            to: Profile,
            threshold: Long,
            row: Int,
            step: Int,
        ): Boolean {
            // Only the magnitude of direction is used, and whether its sign matches step's decides
            // which profile reads the shifted row.
            val target = abs(direction) * step + row
            if (target >= 0 && target < height) {
                val cost = rowCost(from, to, row, row)
                val shifted = if ((direction > 0) == (step > 0)) {
                    rowCost(from, to, row, target)
                } else {
                    rowCost(from, to, target, row)
                }
                // This needs a row that clearly differs (cost above threshold) and a shifted match
                // under half that cost. For example, cost 1000, threshold 500 and shifted 400
                // pass.
                if (cost > threshold && shifted * 2 < cost) {
                    return true
                }
            }
            return false
        }

        /** The cost at [index], penalized by its distance from [center] (offsets are stored shifted by 160). */
        @JvmStatic
        @JvmName("find\$biased")
        fun findBiased(costs: DoubleArray, shifts: FrameShift, center: Int, index: Int): Double {
            // Indexes are offset by 160, so index 170 with center 5 scores cost + 10. MAX_VALUE
            // comes back unchanged so it still marks a rejected shift.
            val cost = costs[index]
            if (cost == Double.MAX_VALUE) {
                return cost
            }
            return abs(index - 160 - center) * 2.0 + cost
        }

        /** Average capped row cost for a vertical [shift], or MAX_VALUE if too little overlaps. */
        @JvmStatic
        @JvmName("find\$cost")
        fun findCost(
            start: Int,
            end: Int,
            cap: Long,
            from: Profile,
            to: Profile,
            shift: Int,
            step: Int,
        ): Double {
            var row = max(start, start + shift)
            val last = min(end, end + shift)
            // At least half the range must overlap. With start 0 and end 100, shift 30 leaves rows
            // 30..99 (70 rows) and is scored, while shift 60 leaves 40 rows and is rejected.
            if (last - row < (end - start) / 2) {
                return Double.MAX_VALUE
            }
            var total = 0L
            var count = 0
            while (row < last) {
                total += min(cap, rowCost(from, to, row - shift, row))
                count++
                row += step
            }
            return total.toDouble() / count
        }

        /** Sum of absolute differences between the 8 column sums of a row in each profile. */
        @JvmStatic
        fun rowCost(from: Profile, to: Profile, fromRow: Int, toRow: Int): Long {
            var total = 0L
            for (k in 0 until 8) {
                // Each profile stores 8 sums per row, so row r occupies indexes r*8 through r*8+7.
                total += abs(to.sums[toRow * 8 + k] - from.sums[8 * fromRow + k]).toLong()
            }
            return total
        }

        /** Counts the unchanged rows at the top and at the bottom of two equally tall profiles. */
        @JvmStatic
        fun stillEdges(from: Profile, to: Profile): Pair<Int, Int> {
            if (from.height != to.height) {
                return Pair(0, 0)
            }
            val height = to.height
            var top = 0
            while (top < height && stillEdgesStill(to, from, top)) {
                top++
            }
            var bottom = 0
            // Bottom stops at height - top so no row is counted from both ends. A fully still
            // frame gives (height, 0).
            while (bottom < height - top && stillEdgesStill(to, from, height - 1 - bottom)) {
                bottom++
            }
            return Pair(top, bottom)
        }

        @JvmStatic
        @JvmName("stillEdges\$still")
        fun stillEdgesStill(current: Profile, previous: Profile, row: Int): Boolean {
            val end = (row + 1) * 8
            var diff = 0
            for (k in row * 8 until end) {
                diff += abs(current.sums[k] - previous.sums[k])
            }
            // The tolerance is two per unit of width across the row's 8 sums, so width 100 allows
            // a total difference of 200.
            return diff <= current.width * 2
        }
    }
}
