package com.ixlaren.drop.ui.rules.editor

/**
 * Display text for one rule archetype: its glyph, name, subtitle, the heading of its "do" part and
 * a hint for the title.
 */
private data class ArchCopy(val glyph: String, val name: String, val sub: String, val doHead: String, val titleHint: String)
