/*
 * Serializable axis-aligned rectangle with two overlap measures: a strict intersection test and
 * intersection-over-union.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.Serializable

// Rectangle with (x, y) as its top-left corner and size (w, h).
@Serializable
data class DropRect(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
) {
    /**
     * Strict comparisons mean rectangles that only share an edge do not intersect.
     */
    fun intersects(o: DropRect): Boolean =
        o.x < x + w && x < o.x + o.w && o.y < y + h && y < o.y + o.h

    fun iou(o: DropRect): Float {
        // Overlap width is clamped to zero when disjoint; for example, spans 0..10 and 5..20 give
        // 5.
        val ix = (minOf(x + w, o.x + o.w) - maxOf(x, o.x)).coerceAtLeast(0f)
        val iy = (minOf(y + h, o.y + o.h) - maxOf(y, o.y)).coerceAtLeast(0f)
        val inter = ix * iy
        val union = w * h + o.w * o.h - inter
        // A union of zero or less, as with two zero-area rectangles, returns 0 instead of
        // dividing.
        return if (union <= 0f) 0f else inter / union
    }
}
