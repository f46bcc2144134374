/*
 * Keeps lines that left the view, oldest first, with their kept data and time, and pairs a
 * recalled line with its region.
 */
package com.ixlaren.drop.capture.ocr

import com.ixlaren.drop.capture.motion.Kept
import com.ixlaren.drop.core.model.DropRect

internal class LineRecall {
    /** Lines that left the view, oldest first. */
    val queue = ArrayDeque<Entry>()

    internal class Found(val line: OcrLine, val region: DropRect, val kept: Kept)

    internal class Entry(val line: OcrLine, val kept: Kept, val atMs: Long) {
        var misses = 0
    }
}
