package com.ixlaren.drop.ffi;

/**
 * Mutable holder; `published` stays null when built with the no-argument constructor.
 */
public final class TextSourceUpdates {
    public Object published;

    public TextSourceUpdates(Object published) {
        this.published = published;
    }

    public TextSourceUpdates() {
    }
}
