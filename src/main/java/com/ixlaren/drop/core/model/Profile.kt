/*
 * Holds a whole profile as one serializable value: levels, manual rules, named effect sets, zones
 * and variables, plus tuning numbers for pixel slop, millisecond timings and a miss count. Every
 * field has a default, so input that leaves out any key still decodes, and SerialName maps the
 * snake_case keys to these names.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All properties are val, so changing a setting means building a new instance, for example with
 * the generated copy.
 */
@Serializable
data class Profile(
    val levels: List<Level> = emptyList(),
    @SerialName("manual_effects") val manualEffects: List<Rule> = emptyList(),
    @SerialName("effect_sets") val effectSets: Map<String, List<DoStep>> = emptyMap(),
    val zones: Map<String, Zone> = emptyMap(),
    val variables: Map<String, VarDecl> = emptyMap(),
    @SerialName("gaze_slop_px") val gazeSlopPx: Float = 120f,
    @SerialName("cursor_slop_px") val cursorSlopPx: Float = 8f,
    @SerialName("persist_after_ms") val persistAfterMs: Long = 50L,
    @SerialName("nsfw_clear_after_misses") val nsfwClearAfterMisses: Int = 0,
    @SerialName("track_smoothing_ms") val trackSmoothingMs: Long = 50L,
    @SerialName("reappear_gap_ms") val reappearGapMs: Long = 2500L,
    @SerialName("lock_level_switch") val lockLevelSwitch: String = "no_changes",
    /** Set by ProfileRepositoryImplSequenceInstall's kind 1; absent unless written. */
    @SerialName("key_drops") val keyDrops: String? = null,
    /** The least gap between two sends from the own-toy sliders (the Intiface page's own pace). */
    @SerialName("own_pace_wait_ms") val ownPaceWaitMs: Long = 100L,
)
