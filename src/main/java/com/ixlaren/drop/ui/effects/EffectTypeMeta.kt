package com.ixlaren.drop.ui.effects

/**
 * Display label for an effect type.
 */
data class EffectTypeMeta(
    @JvmField val type: String,
    @JvmField val label: String,
)
