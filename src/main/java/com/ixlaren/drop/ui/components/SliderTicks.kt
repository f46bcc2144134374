package com.ixlaren.drop.ui.components

import android.os.SystemClock

class SliderTicks(
    val play: (Tick) -> Unit,
) {
    /** A step mark crossed, or an end (0 or 100) reached. */
    enum class Tick { Step, End }

    val nowMs: () -> Long = SystemClock::elapsedRealtime
    var mark: Int? = null
    var last: Int? = null
    /**
     * Half of MIN_VALUE, so subtracting it from a clock reading cannot overflow.
     */
    var tickedAt = Long.MIN_VALUE / 2
}
