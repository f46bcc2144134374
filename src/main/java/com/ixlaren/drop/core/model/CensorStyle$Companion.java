package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

/**
 * Companion accessor; the serializer is built lazily on first call and then shared.
 */
public final class CensorStyle$Companion {
    public final KSerializer serializer() {
        // Repeated calls return the one cached serializer held by the lazy delegate.
        return (KSerializer) ((Lazy) CensorStyle.$cachedSerializer$delegate).getValue();
    }
}
