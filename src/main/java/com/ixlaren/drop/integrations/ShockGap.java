package com.ixlaren.drop.integrations;

/**
 * lastMs is volatile, so a write from one thread is seen by reads on others.
 */
public final class ShockGap {

    // time of the last shock, in ms
    public volatile long lastMs;

}
