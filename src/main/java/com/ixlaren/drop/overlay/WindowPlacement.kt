package com.ixlaren.drop.overlay

import androidx.compose.ui.geometry.Rect

/** One overlay window's target geometry and state. */
data class WindowPlacement(
    val instance: EffectInstance,
    /** Target rect; null for whole-screen effects. */
    val bounds: Rect?,
    /** False for blank instances and for coverers hidden under a flash. */
    val visible: Boolean,
    /** True only for the topmost live answer cover. */
    val focusable: Boolean,
)
