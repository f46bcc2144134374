package com.ixlaren.drop.core.model

/**
 * Unlike the other effects here, asset and opacity have no defaults and must be supplied.
 */
data class VideoOverlay(
    val asset: String,
    val opacity: Float
) : EffectSpec
