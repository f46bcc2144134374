package com.ixlaren.drop.capture.nsfw

import com.ixlaren.drop.capture.motion.RegionMotion
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.DropRect

/**
 * The NSFW detector's boxes between model passes: [motion] follows them on the screen frame by
 * frame, and each is reported [ahead] of where the last pass saw it.
 */
class NsfwTracking {
    val motion = RegionMotion(0.7f, 0)

    /** The screen's shared velocity, in screen pixels per ms. */
    var vx = 0f
    var vy = 0f

    /** How long the last pass took: its boxes lag the screen by that much. */
    var leadMs = 0L

    /** The boxes of the last pass, moved with the screen since. */
    var live: List<BoxTracker.Detection> = emptyList()

    /** Where each live box was last reported, by position. */
    var reported: List<DropRect?> = emptyList()

    /** Takes a pass's boxes (in screen pixels, found on [frame]) as the live ones; [motion] follows them from now on. */
    fun onPass(found: List<BoxTracker.Detection>, frame: DetectionFrame, passMs: Long) {
        live = found
        reported = emptyList()
        leadMs = passMs
        val s = 1f / frame.toScreenScale
        motion.follow(found.map { DropRect(it.region.x * s, it.region.y * s, it.region.w * s, it.region.h * s) })
    }

    /** [detection]'s box moved on by the screen's velocity over the pass time. */
    fun ahead(detection: BoxTracker.Detection): DropRect =
        detection.region.copy(x = detection.region.x + vx * leadMs, y = detection.region.y + vy * leadMs)
}
