package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

/**
 * Companion accessor; the serializer is built once by the lazy delegate and reused.
 */
public final class ButtplugOutput$Companion {
    public final KSerializer serializer() {
        // Every call returns the same cached instance rather than building a new serializer.
        return (KSerializer) ((Lazy) ButtplugOutput.$cachedSerializer$delegate).getValue();
    }
}
