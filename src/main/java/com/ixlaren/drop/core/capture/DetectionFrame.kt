package com.ixlaren.drop.core.capture

import android.graphics.Bitmap
import com.ixlaren.drop.core.model.DropRect

/**
 * A captured frame handed to a detector. All fields after the first four have
 * defaults, so a producer that only passes the bitmap and screen geometry keeps
 * working; empty/zero values mean "no hint".
 */
class DetectionFrame(
    val bitmap: Bitmap,
    val toScreenScale: Float,
    val screenWidth: Int,
    val screenHeight: Int,
    /** Capture time in ms; 0 → unknown. */
    val timestampMs: Long = 0L,
    /** Changed regions of this frame; empty = no hint. */
    val dirtyRects: List<DropRect> = emptyList(),
    val selfForeground: Boolean = false,
    val contentVersion: Long = 0L,
    /** Optional luma copy of the frame; null when not provided. */
    val luma: ByteArray? = null,
    /** Screen-space rects that may be covered by our own windows; empty = none. */
    val covers: List<DropRect> = emptyList(),
)
