package com.ixlaren.drop.capture.ocr

/**
 * Set arithmetic over lists of integer column ranges, kept free of OCR and
 * bitmaps so it is testable on its own.
 */
internal class PageReads {
    companion object {
        /** Intersect each range with a kept range, dropping empties. */
        fun intersect(profile: List<IntRange>, keep: IntRange): List<IntRange> =
            profile.map { m ->
                maxOf(m.first, keep.first)..minOf(m.last, keep.last)
            }.filter { !it.isEmpty() }

        /** Subtract a column from every range (splitting), dropping empties. */
        fun subtract(profile: List<IntRange>, cut: IntRange): List<IntRange> {
            // An empty cut returns the input list itself.
            if (cut.isEmpty()) return profile
            return profile.flatMap { m ->
                when {
                    // For example, 0..9 minus 3..5 gives 0..2 and 6..9. A cut covering the whole
                    // range removes it.
                    m.last < cut.first || m.first > cut.last ->
                        listOf(m)
                    else -> listOf(
                        m.first until cut.first,
                        cut.last + 1..m.last,
                    ).filter { !it.isEmpty() }
                }
            }
        }

        /** Add a column, merging overlapping or touching ranges, sorted by start. */
        fun union(profile: List<IntRange>, add: IntRange): List<IntRange> {
            // An empty add returns the input as it is, without sorting or merging.
            if (add.isEmpty()) return profile
            val merged = mutableListOf<IntRange>()
            var lo = add.first
            var hi = add.last
            for (m in profile) {
                // The +1 merges touching ranges, so 0..4 plus 5..9 becomes 0..9.
                if (m.last + 1 < lo || m.first > hi + 1) {
                    merged += m
                } else {
                    lo = minOf(lo, m.first)
                    hi = maxOf(hi, m.last)
                }
            }
            merged += lo..hi
            return merged.sortedBy { it.first }
        }
    }
}
