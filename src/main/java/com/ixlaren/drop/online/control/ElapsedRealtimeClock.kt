/*
 * Supplies milliseconds since boot, including deep sleep, as a function.
 */
package com.ixlaren.drop.online.control

import android.os.SystemClock

object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
