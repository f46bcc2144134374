/*
 * ALL is a read-only set of four backend name strings.
 */
package com.ixlaren.drop.capture.nsfw;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class Backends {
    public static final Set ALL = SetsKt.setOf(new String[]{"xnnpack", "nnapi", "qnn", "litert-gpu"});
}
