package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect

import com.ixlaren.drop.core.model.Zone

/** The zone canvas wrapped as a composable lambda. */
internal fun ZoneCanvasContent(
    strokeWidth: Float,
    zone: Zone,
    onBox: (Zone) -> Unit,
    overlay: @Composable () -> Unit,
): @Composable () -> Unit = {
    ZoneCanvas(strokeWidth, zone, onBox, overlay)
}
