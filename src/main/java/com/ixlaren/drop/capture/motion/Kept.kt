package com.ixlaren.drop.capture.motion

import com.ixlaren.drop.core.model.DropRect

/** A matched patch with its offset, region, scroll and distance travelled. */
internal class Kept(val patch: LumaPatch, val offX: Float, val offY: Float, val region: DropRect, val scroll: Float, val travelled: Float, val screen: Int)
