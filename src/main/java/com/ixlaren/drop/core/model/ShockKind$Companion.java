package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class ShockKind$Companion {
    public final KSerializer serializer() {
        // Gives back the single lazily created serializer for ShockKind.
        return (KSerializer) ((Lazy) ShockKind.$cachedSerializer$delegate).getValue();
    }
}
