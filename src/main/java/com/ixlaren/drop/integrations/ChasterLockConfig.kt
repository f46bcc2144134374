package com.ixlaren.drop.integrations

/**
 * The defaults of a Chaster lock as the settings screen sets them, each next to the app setting it
 * mirrors (ChasterSettings writes both).
 */
data class ChasterLockConfig(
    val autoLockDefault: Boolean = false,
    val durationDefaultMs: Long = 0L,
    val addTimeOnRepeatDefault: Boolean = false,
    val forfeitEnabled: Boolean = false,
    val sanctionTaskId: String? = null,
    val sanctionPublic: Boolean? = null,
    val forfeitGapMs: Long = 0L,
    val forfeitBumpMs: Long = 0L,
    val forfeitCapMs: Long = 0L,
    val punishmentOnTimeout: Boolean = false,
)
