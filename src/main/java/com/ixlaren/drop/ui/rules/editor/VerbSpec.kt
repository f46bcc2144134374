package com.ixlaren.drop.ui.rules.editor

/** One row of the action menu. */
data class VerbSpec(
    val tag: String,
    val label: String,
    val glyph: String,
    val category: VerbCategory,
    val inSets: Boolean = true,
    val desktopOnly: Boolean = false,
)
