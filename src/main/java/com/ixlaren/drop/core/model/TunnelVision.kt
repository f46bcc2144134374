package com.ixlaren.drop.core.model

/**
 * Every field has a default, so TunnelVision() builds a usable spec with no arguments.
 */
data class TunnelVision(
    val intensity: Float = 0.6f,
    val speed: Float = 1f,
    val focus: String = "centre",
    val word: String = "",
    val part: String = "*"
) : EffectSpec
