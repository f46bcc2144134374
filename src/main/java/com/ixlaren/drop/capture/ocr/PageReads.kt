package com.ixlaren.drop.capture.ocr

/**
 * Set arithmetic over lists of integer column ranges, kept free of OCR and
 * bitmaps so it is testable on its own.
 */
internal class PageReads {
    /** Page rows (screen row minus scroll) read since they last changed. */
    var readRows: List<IntRange> = emptyList()
    /** Page rows changed since they were read. */
    var dirtyRows: List<IntRange> = emptyList()
    /** Page rows waiting for a read. */
    var pendingPageRows: List<IntRange> = emptyList()
    /** Screen rows in the still bars waiting for a read. */
    var pendingScreenRows: List<IntRange> = emptyList()

    /** Marks screen [rows] changed: rows between [top] and [bottom] by page row, the bars by screen row. */
    fun changed(rows: IntRange, top: Int, bottom: Int, scroll: Float) {
        val page = intersect(listOf(rows), top until bottom).firstOrNull()
        if (page != null) {
            val pageRows = pageRows(page, scroll)
            readRows = subtract(readRows, pageRows)
            dirtyRows = union(dirtyRows, pageRows)
            pendingPageRows = union(pendingPageRows, pageRows)
        }
        for (bar in listOf(rows.first until minOf(rows.last + 1, top), maxOf(rows.first, bottom)..rows.last))
            pendingScreenRows = union(pendingScreenRows, bar)
    }

    /** Screen rows still to read: rows between [top] and [bottom] not read or changed since, plus the bar rows waiting. */
    fun unread(scroll: Float, top: Int, bottom: Int): List<IntRange> {
        var out = if (bottom > top) listOf(top until bottom) else emptyList()
        for (read in subtractAll(readRows, pendingPageRows)) out = subtract(out, screenRows(read, scroll))
        for (bar in pendingScreenRows) out = union(out, bar)
        return out
    }

    /** Forgets every read: the whole screen of [screenH] rows is to be read again. */
    fun forget(screenH: Int) {
        readRows = emptyList()
        dirtyRows = emptyList()
        pendingPageRows = emptyList()
        pendingScreenRows = if (screenH > 0) listOf(0 until screenH) else emptyList()
    }

    companion object {
        /** Screen rows as page rows at [scroll]. */
        fun pageRows(rows: IntRange, scroll: Float): IntRange =
            kotlin.math.floor(rows.first - scroll).toInt()..kotlin.math.ceil(rows.last - scroll).toInt()

        private fun screenRows(rows: IntRange, scroll: Float): IntRange =
            kotlin.math.ceil(rows.first + scroll).toInt()..kotlin.math.floor(rows.last + scroll).toInt()

        private fun subtractAll(profile: List<IntRange>, cuts: List<IntRange>): List<IntRange> =
            cuts.fold(profile) { acc, cut -> subtract(acc, cut) }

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
