package com.ixlaren.drop.overlay

import androidx.compose.ui.geometry.Rect

/** One layer of a window plan. */
data class PlanLayer(
    val id: Long,
    val whole: Boolean,
    val rect: Rect,
    val candidate: Boolean,
    val blank: Boolean,
)
