/*
 * Holds a rectangle in bitmap pixels and tests overlap with another box or a DropRect; every
 * comparison is strict, so edges that only touch don't overlap.
 */
package com.ixlaren.drop.capture.motion

import com.ixlaren.drop.core.model.DropRect

/** A rect in bitmap pixels. */
data class PxBox(@JvmField val x: Int, @JvmField val y: Int, @JvmField val w: Int, @JvmField val h: Int) {
    infix fun overlaps(o: PxBox): Boolean = x < o.x + o.w && o.x < x + w && y < o.y + o.h && o.y < y + h
    infix fun overlaps(r: DropRect): Boolean = x < r.x + r.w && r.x < x + w && y < r.y + r.h && r.y < y + h
}
