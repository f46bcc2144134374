package com.ixlaren.drop.capture.ocr

/** Bands stacked top to bottom into one composite: band i starts at row [cropTops] of it. */
class BandStack(bands: List<OcrBand>) {
  val cropTops: List<Int> = bands.runningFold(0) { top, band -> top + band.height }.dropLast(1)
  val height: Int = bands.sumOf { it.height }
}
