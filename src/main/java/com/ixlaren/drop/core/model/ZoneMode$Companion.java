package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class ZoneMode$Companion {
    public final KSerializer serializer() {
        // Gives back the single lazily created serializer for ZoneMode.
        return (KSerializer) ((Lazy) ZoneMode.$cachedSerializer$delegate).getValue();
    }
}
