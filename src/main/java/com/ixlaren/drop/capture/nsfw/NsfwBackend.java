/*
 * Closeable contract exposing a name and a run method that takes an NsfwInput and a function.
 */
package com.ixlaren.drop.capture.nsfw;

import kotlin.jvm.functions.Function1;

public interface NsfwBackend extends AutoCloseable {
    String getName();

    Object run(NsfwInput input, Function1 block);
}
