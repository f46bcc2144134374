package com.ixlaren.drop.core.engine

import com.ixlaren.drop.core.model.DropRect

/**
 * The text a text effect works on: what was read, the [selection] it covers, its [words] and,
 * when known, the boxes of its single [glyphs] and the colour of its ink.
 */
data class MatchedText(
    val text: String,
    val selection: DropRect,
    val words: List<TextWord>,
    val glyphs: List<DropRect> = emptyList(),
    val inkColor: Int? = null,
)
