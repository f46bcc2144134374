package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class LevelEntry$Companion {
    public final KSerializer serializer() {
        // Gives back the single lazily created serializer for LevelEntry.
        return (KSerializer) ((Lazy) LevelEntry.$cachedSerializer$delegate).getValue();
    }
}
