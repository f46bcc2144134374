package com.ixlaren.drop.capture.ocr

import com.ixlaren.drop.core.model.DropRect

/**
 * One OCR word with its source location and per-glyph geometry.
 *
 * [region] is the word's bounds; it may be null.
 *
 * [glyphs] holds the per-glyph elements of the word.
 */
data class OcrWord(
    val text: String,
    val region: DropRect?,
    val glyphs: List<DropRect>,
)
