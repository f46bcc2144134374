package com.ixlaren.drop.ffi;

import com.ixlaren.drop.core.model.DropRect;

/**
 * Whether `after` is `before` moved by (dx, dy): same size, and each coordinate off the
 * expected delta by less than half a unit.
 */
public abstract class TextSourceUpdatesKt {
    public static final boolean drawsLike$same(final float dx, final float dy,
                                     final DropRect before, final DropRect after) {
        // Sizes must match exactly. For example, with dx = 10, an x shift of 10.4 passes and 10.5
        // fails.
        return before.w == after.w
                && before.h == after.h
                && Math.abs((after.x - before.x) - dx) < 0.5f
                && Math.abs((after.y - before.y) - dy) < 0.5f;
    }
}
