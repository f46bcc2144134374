package com.ixlaren.drop.ui.rules.editor

// One step's effect hidden by another running in the same moment.
// `eraser` marks a whole-screen wipe, which reordering the steps cannot fix.
data class OcclusionProblem(
    val covered: String,
    val coverer: String,
    // The stage it happens in.
    val stage: List<Int>,
    val eraser: Boolean,
) {
    /**
     * Rebuilt from the fields on every read. Only the eraser text says reordering can't help; the
     * fill text says the later step replaces the earlier one.
     */
    val message: String
        get() = if (eraser) {
            "“$coverer” wipes the whole screen clean in the same moment as “$covered”, so “$covered” " +
                "never shows while both run. it always draws last, so reordering the steps will not help. " +
                "give the wipe a length, or apply it to a region instead of the whole screen."
        } else {
            "“$coverer” fills the screen in the same moment as “$covered”, so “$covered” " +
                "never shows. they are not layered. the later one replaces what is under it."
        }
}
