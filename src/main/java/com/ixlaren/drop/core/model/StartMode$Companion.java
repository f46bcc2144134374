package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class StartMode$Companion {
    public final KSerializer serializer() {
        // Gives back the single lazily created serializer for StartMode.
        return (KSerializer) ((Lazy) StartMode.$cachedSerializer$delegate).getValue();
    }
}
