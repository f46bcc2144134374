package com.ixlaren.drop.overlay

import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import com.ixlaren.drop.core.capture.DetectionFrame
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign

/**
 * Motion of the cover as reported over the wire: the last seen velocity, extrapolated for a bounded
 * time and faded out once reports stop.
 */
class CoverMotion {
    @JvmField var atMs = 0L
    var velocity = Offset.Zero
    @JvmField var arrivedMs = 0L
    @JvmField var lagMs = 0L
    @JvmField var x = 0f
    @JvmField var y = 0f
    @JvmField var stepX = 0f
    @JvmField var stepY = 0f

    /**
     * The velocity carried over the time since [atMs], with that time clamped to ±100 ms. Zero
     * without a time or without a velocity.
     */
    fun travel(now: Long?): Offset {
        if (now != null && velocity != Offset.Zero) {
            // For example, 250 ms after atMs the velocity is scaled by 100. A clock behind atMs
            // scales by at least -100.
            return velocity * (now - atMs).coerceIn(-100L, 100L).toFloat()
        }
        return Offset.Zero
    }

    /**
     * Full strength for 50 ms after the last report arrived, then a linear fade to zero over the
     * next 50 ms. Zero without a velocity.
     */
    fun fade(now: Long): Float {
        if (velocity != Offset.Zero) {
            // For example, 80 ms after arrival the age is 30 and the fade is 0.4.
            val age = now - arrivedMs - 50L
            if (age <= 0L) {
                return 1.0f
            }
            val f = 1.0f - age.toFloat() / 50L.toFloat()
            // Past 100 ms the fade goes negative and falls through to 0.
            if (!(f < 0.0f)) {
                return f
            }
        }
        return 0.0f
    }

    /**
     * How far the cover has moved since [frame] was captured: the velocity over that time (clamped
     * to 100 ms) at the current fade. Zero without a frame, a capture time or a velocity.
     */
    fun offset(frame: DetectionFrame?): Offset {
        val now = SystemClock.elapsedRealtime()
        if (frame == null || frame.timestampMs <= 0L || velocity == Offset.Zero) return Offset.Zero
        return velocity * (now - frame.timestampMs).coerceIn(0L, 100L).toFloat() * fade(now)
    }

    companion object {
        /**
         * The smaller of the two magnitudes with the sign they share; zero when they disagree in sign,
         * either is zero, or the first is NaN.
         */
        @JvmStatic
        fun agreed(first: Float, second: Float): Float {
            if (!first.isNaN() && !(first * second <= 0.0f)) {
                return min(abs(first), abs(second)) * sign(second)
            }
            return 0.0f
        }
    }
}
