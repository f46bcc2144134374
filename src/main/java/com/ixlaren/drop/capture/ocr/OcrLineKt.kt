@file:JvmName("OcrLineKt")

package com.ixlaren.drop.capture.ocr

import com.ixlaren.drop.core.model.DropRect

/**
 * Position and size scale alike; factor 0.5 maps (10,20,40,8) to (5,10,20,4).
 */
fun DropRect.scaled(f: Float) = DropRect(x * f, y * f, w * f, h * f)

/** Every box mapped through [move], everything else untouched. */
fun List<OcrLine>.mapBoxes(move: (DropRect) -> DropRect) = map { line ->
  OcrLine(line.text, line.region?.let(move), line.words.map { w ->
    OcrWord(w.text, w.region?.let(move), w.glyphs.map(move))
  })
}

/**
 * Shifts each line, boxes and all, so that its region lands on the position with the same index
 * in [to]. A line without a region, or without a position in [to], stays where it is.
 */
fun List<OcrLine>.movedTo(to: List<DropRect?>): List<OcrLine> {
  return mapIndexed { i, line ->
    val src = line.region
    val dst = to.getOrNull(i)
    // A line already at its target is returned as the same instance.
    if (src == null || dst == null || dst.x == src.x && dst.y == src.y) line
    else listOf(line).mapBoxes { DropRect(it.x + (dst.x - src.x), it.y + (dst.y - src.y), it.w, it.h) }.single()
  }
}
