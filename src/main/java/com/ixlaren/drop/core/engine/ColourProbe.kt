package com.ixlaren.drop.core.engine

import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.core.model.HexColor

/**
 * One rule's colour condition: the colour, its tolerance and coverage bar, and the zone
 * it applies to.
 */
data class ColourProbe(
    val ruleId: String,
    val colour: HexColor,
    val tolerance: Float,
    val minCoverage: Float,
    val zone: DropRect,
)
