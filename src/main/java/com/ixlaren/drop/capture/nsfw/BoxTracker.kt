package com.ixlaren.drop.capture.nsfw

import com.ixlaren.drop.core.model.DropRect

class BoxTracker {
  // A tracked box; its centre starts at the middle of the first region, with no velocity.
  class Track(val clazz: String, var confidence: Float, var region: DropRect, var seenMs: Long) {
    var misses = 0
    var vx = 0f
    var vy = 0f
    /**
     * Example: x = 10, w = 40 gives cx = 30; cy follows the same rule with y and h.
     */
    var cx = region.w / 2 + region.x
    var cy = region.h / 2 + region.y
  }
  /** One detected box with its class, confidence and velocity. */
  data class Detection(val clazz: String, val confidence: Float, val region: DropRect, val vx: Float, val vy: Float)

}
