package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class TargetGate$Companion {
    public final KSerializer serializer() {
        // Gives back the single lazily created serializer for TargetGate.
        return (KSerializer) ((Lazy) TargetGate.$cachedSerializer$delegate).getValue();
    }
}
