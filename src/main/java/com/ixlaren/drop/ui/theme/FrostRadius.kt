/*
 * Shared corner shapes: 4, 6 and 8 dp rounded rectangles, a pill, and a sheet rounded only on top.
 */
package com.ixlaren.drop.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// Radii
object FrostRadius {
    val Rs = RoundedCornerShape(4.dp)
    /**
     * The medium radius stays a plain Float here.
     */
    val rm = 6.0f
    val Rm = RoundedCornerShape(rm.dp)
    val Rl = RoundedCornerShape(8.dp)
    val Pill = RoundedCornerShape(percent = 50)
    val Sheet = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
}
