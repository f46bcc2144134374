package com.ixlaren.drop.push;

/** Whether push is enabled. */
public abstract class PushInit {
    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    public static volatile boolean enabled = false;
}
