/*
 * Pairs a float buffer with a long-array shape, keeping both references exactly as passed in.
 */
package com.ixlaren.drop.capture.nsfw;

import java.nio.FloatBuffer;

public final class NsfwOutput {
    public final FloatBuffer data;
    public final long[] shape;

    public NsfwOutput(FloatBuffer data, long[] shape) {
        this.data = data;
        this.shape = shape;
    }
}
