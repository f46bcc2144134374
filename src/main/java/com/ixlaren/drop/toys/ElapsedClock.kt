package com.ixlaren.drop.toys

import android.os.SystemClock

/** Monotonic clock (ms since boot). */
internal object ElapsedClock : () -> Long {
    /**
     * Keeps counting through deep sleep and ignores changes to the device time.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
