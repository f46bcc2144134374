package com.ixlaren.drop.capture.motion;

public final class FrameShift$Profile {
    public final int[] sums;
    public final int width;
    public final int height;

    /**
     * Arguments come as width, height, sums, not in field order.
     */
    public FrameShift$Profile(int width, int height, int[] sums) {
        this.sums = sums;
        this.width = width;
        this.height = height;
    }
}
