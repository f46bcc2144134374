/*
 * Decides what a drag on the zone editor canvas starts. The touch point is turned into canvas
 * fractions and tested against the current zone's corners and body, and the chosen handle is
 * written to the shared activeHandle state for later drag steps to read. When nothing is hit, a
 * fresh zone is reported through onZoneChange before its SE corner is selected.
 */
package com.ixlaren.drop.ui.effects

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

import com.ixlaren.drop.core.model.Zone
import com.ixlaren.drop.ui.rules.editor.ZoneHandle

import kotlin.math.abs

/**
 * Picks the zone handle under a drag start; when nothing is hit, starts a new tiny zone at the
 * touch point and drags its south-east corner.
 */
internal class ZoneDragStartHandler(
    private val handleRadius: Float,
    private val onZoneChange: (Zone) -> Unit,
    private val canvasSize: MutableState<Size>,
    private val zone: MutableState<Zone?>,
    private val activeHandle: MutableState<ZoneHandle?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Touch point in fractions of the canvas.
        val fx = offset.x / canvasSize.value.width
        val fy = offset.y / canvasSize.value.height
        val current = zone.value
        var hit: ZoneHandle? = null
        if (current != null) {
            // The handle radius is in pixels, so it is divided by each canvas side to get separate
            // fractional tolerances; for example, radius 24 on a 480-wide canvas gives 0.05.
            val toleranceX = handleRadius / canvasSize.value.width
            val toleranceY = handleRadius / canvasSize.value.height
            val right = current.w + current.x
            val bottom = current.h + current.y
            val nearLeft = near(fx, current.x, toleranceX)
            val nearRight = near(fx, right, toleranceX)
            val nearTop = near(fy, current.y, toleranceY)
            val nearBottom = near(fy, bottom, toleranceY)
            // Corners are tested before Inside, so a touch near a corner picks that corner even
            // though it also lies inside the zone; in a zone smaller than the tolerance, NW wins.
            hit = when {
                nearLeft && nearTop -> ZoneHandle.NW
                nearRight && nearTop -> ZoneHandle.NE
                nearLeft && nearBottom -> ZoneHandle.SW
                nearRight && nearBottom -> ZoneHandle.SE
                fx <= right && current.x <= fx && fy <= bottom && current.y <= fy -> ZoneHandle.Inside
                else -> null
            }
        }
        activeHandle.value = hit
        // A null handle means either no zone exists or the touch missed it; the new 0.002 x 0.002
        // zone starts at the touch point.
        if (activeHandle.value == null) {
            onZoneChange(Zone(fx, fy, 0.002f, 0.002f))
            activeHandle.value = ZoneHandle.SE
        }
    }

    private fun near(position: Float, edge: Float, tolerance: Float): Boolean = abs(position - edge) <= tolerance
}
