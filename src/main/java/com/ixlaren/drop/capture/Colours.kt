package com.ixlaren.drop.capture

import com.ixlaren.drop.core.model.HexColor
import kotlin.math.abs

/** Colour matching for the colour probes. */
object Colours {
    data class RGB(val r: Int, val g: Int, val b: Int)

    /**
     * Whether [rgb] lies within [tolerance] (a fraction of the full channel range) of [colour] on
     * every channel; a malformed colour matches nothing.
     */
    fun matches(colour: HexColor, rgb: RGB, tolerance: Float): Boolean {
        val argb = colour.argb() ?: return false
        val limit = tolerance * 255f
        return abs((argb shr 16 and 0xFF) - rgb.r) <= limit &&
            abs((argb shr 8 and 0xFF) - rgb.g) <= limit &&
            abs((argb and 0xFF) - rgb.b) <= limit
    }
}
