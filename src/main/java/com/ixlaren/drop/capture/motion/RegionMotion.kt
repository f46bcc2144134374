package com.ixlaren.drop.capture.motion

import com.ixlaren.drop.core.capture.DetectionFrame
import kotlin.math.floor
import kotlin.math.roundToInt

internal fun DetectionFrame.motionFrame(): MotionFrame? {
        // A frame without luma gives no motion frame.
        val luma = this.luma ?: return null
        // Covers are scaled from screen coordinates into bitmap pixels, padded by a pixel.
        val s = 1f / toScreenScale
    // Origin floored, size rounded plus one: at scale 2, x 5 and w 11 become x 2 and w 7.
    val boxes = covers.mapTo(ArrayList<PxBox>()) { r ->
        PxBox(floor(r.x * s).toInt(), floor(r.y * s).toInt(), (r.w * s).roundToInt() + 1, (r.h * s).roundToInt() + 1)
    }
    return MotionFrame(luma, bitmap.width, bitmap.height, timestampMs, contentVersion, boxes)
}
