package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class VarFormat$Companion {
    public final KSerializer serializer() {
        // Gives back the single lazily created serializer for VarFormat.
        return (KSerializer) ((Lazy) VarFormat.$cachedSerializer$delegate).getValue();
    }
}
