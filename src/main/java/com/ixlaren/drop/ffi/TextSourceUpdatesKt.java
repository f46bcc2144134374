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
        return before.getW() == after.getW()
                && before.getH() == after.getH()
                && Math.abs((after.getX() - before.getX()) - dx) < 0.5f
                && Math.abs((after.getY() - before.getY()) - dy) < 0.5f;
    }
}
