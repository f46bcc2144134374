package com.ixlaren.drop.overlay;

import androidx.compose.ui.geometry.Offset;

import kotlin.ranges.RangesKt;

/**
 * Motion of the cover as reported over the wire: the last seen velocity, extrapolated for a bounded
 * time and faded out once reports stop.
 */
public final class CoverMotion {
    public long atMs;
    public long velocity;
    public long arrivedMs;
    public long lagMs;
    public float x;
    public float y;
    public float stepX;
    public float stepY;

    /**
     * The velocity carried over the time since [atMs], with that time clamped to ±100 ms. Zero
     * without a time or without a velocity.
     */
    public long travel_tuRUvjQ(Long now) {
        // The velocity is a packed Offset, so comparing with 0L checks for the zero offset.
        if (now != null && !Offset.equals_impl0(velocity, 0L)) {
            // For example, 250 ms after atMs the velocity is scaled by 100. A clock behind atMs
            // scales by at least -100.
            return Offset.times_tuRUvjQ(
                velocity,
                (float) RangesKt.coerceIn(now.longValue() - atMs, -100L, 100L)
            );
        }
        return 0L;
    }

    /**
     * Full strength for 50 ms after the last report arrived, then a linear fade to zero over the
     * next 50 ms. Zero without a velocity.
     */
    public float fade(long now) {
        if (!Offset.equals_impl0(velocity, 0L)) {
            // For example, 80 ms after arrival the age is 30 and the fade is 0.4.
            long age = now - arrivedMs - 50L;
            if (age <= 0L) {
                return 1.0F;
            }
            float f = 1.0F - ((float) age) / ((float) 50L);
            // Past 100 ms the fade goes negative and falls through to 0.
            if (!(f < 0.0F)) {
                return f;
            }
        }
        return 0.0F;
    }

    /**
     * The smaller of the two magnitudes with the sign they share; zero when they disagree in sign,
     * either is zero, or the first is NaN.
     */
    public static float agreed(float first, float second) {
        if (!Float.isNaN(first) && !(first * second <= 0.0F)) {
            float sign = Math.signum(second);
            return Math.min(Math.abs(first), Math.abs(second)) * sign;
        }
        return 0.0F;
    }
}
