package com.ixlaren.drop.ui.rules.setups

/** The settings of a spiral look. */
data class SpiralLook(
    val rings: Boolean,
    val arms: Int,
    val colour1: String?,
    val colour1Opacity: Double?,
    val colour2: String?,
    val colour2Opacity: Double?,
    val aberration: Double,
    val from: String,
    val pointX: Double,
    val pointY: Double,
    val orbit: Double,
    val angle: Double,
    val pulse: Double,
    val thickness: Double?,
    val twist: Double,
    val inward: Boolean,
    val anticlockwise: Boolean,
    val blurInner: Double,
    val blurOuter: Double,
)
