package com.ixlaren.drop.capture.ocr

import kotlin.math.max
import kotlin.math.min

/**
 * A vertical strip of the source frame.
 */
data class OcrBand(val top: Int, val bottom: Int) {
  val height get() = bottom - top
  /**
   * The result spans both bands and any gap between them; (0,10) union (20,30) gives (0,30).
   */
  internal infix fun union(o: OcrBand) = OcrBand(min(top, o.top), max(bottom, o.bottom))
}
