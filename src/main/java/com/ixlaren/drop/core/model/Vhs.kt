package com.ixlaren.drop.core.model

/**
 * Both values have defaults, so Vhs() builds a spec with no arguments.
 */
data class Vhs(
    val intensity: Float = 0.5f,
    val scanlines: Float = 0.35f
) : EffectSpec
