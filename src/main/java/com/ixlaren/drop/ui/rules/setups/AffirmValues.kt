package com.ixlaren.drop.ui.rules.setups

/** Affirmation — when, which parts, and which phrase set. */
data class AffirmValues(
    val whenKind: AffirmWhen,
    val from: Int?,
    val to: Int?,
    val gap: Int,
    val words: List<String>,
    val parts: Set<String>,
    val set: String,              // a key of RS_SETS, or "custom"
    // The editable copy used when set == "custom".
    val custom: List<String>?,
) : SetupValues {
    /**
     * Defaults are a timer from 10 to 20, gap 600, no words and the "behaviour" set; an unknown
     * set key yields no phrases.
     */
    constructor(parts: Set<String>) : this(AffirmWhen.Timer, 10, 20, 600, emptyList(), parts, "behaviour", null)

    override val id: SetupId get() = SetupId.Affirmations

    /** The phrase list this config will use. */
    val phrases: List<String>
        get() = (if (set == "custom") custom else RS_SETS[set]) ?: emptyList()
}
