/*
 * Supplies current wall-clock time in epoch milliseconds as a function.
 */
package com.ixlaren.drop.online.control

object WallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
