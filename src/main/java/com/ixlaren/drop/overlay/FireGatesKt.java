package com.ixlaren.drop.overlay;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Effect kinds that only act on a desktop. */
public abstract class FireGatesKt {
    /**
     * Matched by exact, case-sensitive effect name.
     */
    public static final Set<String> DESKTOP_ONLY_FX =
        SetsKt.setOf("mute_audio", "backlight");
}
