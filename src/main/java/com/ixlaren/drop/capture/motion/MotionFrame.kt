package com.ixlaren.drop.capture.motion

/**
 * A capture frame's grayscale for motion matching, one byte per pixel, plus the covered regions in bitmap pixels.
 */
class MotionFrame(
    val luma: ByteArray,
    val width: Int,
    val height: Int,
    val timestampMs: Long,
    val contentVersion: Long,
    val covers: ArrayList<PxBox>,
)
