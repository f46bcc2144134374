package com.ixlaren.drop.toys

/** Wall clock in epoch milliseconds. */
internal object WallClock : () -> Long {
    /**
     * Can jump when the device time is changed, so don't use it to measure intervals.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
