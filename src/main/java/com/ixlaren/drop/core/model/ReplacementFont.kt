package com.ixlaren.drop.core.model

/** The fonts a text replacement draws with; [family] is the typeface family name. */
enum class ReplacementFont(val id: String, val label: String, val family: String) {
    Serif("serif", "Serif", "serif"),
    Sans("sans", "Sans", "sans-serif"),
}
