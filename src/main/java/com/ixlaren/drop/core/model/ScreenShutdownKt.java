package com.ixlaren.drop.core.model;

import kotlin.ranges.IntRange;

public abstract class ScreenShutdownKt {
    /**
     * Allowed shutdown seconds, inclusive at both ends: 1 through 300, step 1.
     */
    public static final IntRange SCREEN_SHUTDOWN_SECONDS = new IntRange(1, 300, 1);
}
