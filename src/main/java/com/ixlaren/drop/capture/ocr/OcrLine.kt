package com.ixlaren.drop.capture.ocr

import com.ixlaren.drop.core.model.DropRect

/**
 * One recognised line with its words.
 */
data class OcrLine(
  val text: String,
  val region: DropRect?,
  val words: List<OcrWord>,
)
